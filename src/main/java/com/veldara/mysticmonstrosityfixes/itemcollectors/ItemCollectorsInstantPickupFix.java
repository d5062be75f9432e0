/*
 * Offers the stack of an item entity that is joining a level straight to nearby item collectors.
 * onEntityJoin runs at lowest priority and returns early for cancelled events, non-item entities,
 * entities loaded from disk, several level and stack checks, and items whose persistent data holds
 * PreventRemoteMovement without AllowMachineRemoteMovement. collectorsNear supplies collectors
 * from chunks around the item. The nearest one whose area passes m_82381_ with the item's box and
 * whose matchesFilter accepts the stack gets it first, then any remainder goes to the other such
 * collectors in list order. A per-level cache limits the chunk scan to once per chunk key per game
 * time.
 */
package com.veldara.mysticmonstrosityfixes.itemcollectors;

import com.supermartijn642.itemcollectors.CollectorBlockEntity;
import com.supermartijn642.itemcollectors.ItemCollectorsConfig;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ItemCollectorsInstantPickupFix {

    /**
     * One cache per level; WeakHashMap holds its keys weakly, so a level no longer referenced
     * elsewhere can be collected along with its cache.
     */
    private static final Map<Level, Cache> CACHES = new WeakHashMap<>();

    private ItemCollectorsInstantPickupFix() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ItemEntity itemEntity)) {
            return;
        }

        Level level = event.getLevel();
        if (level.f_46443_ || event.loadedFromDisk() || !itemEntity.m_6084_()) {
            return;
        }

        ItemStack original = itemEntity.m_32055_();
        if (original.m_41619_()) {
            return;
        }

        CompoundTag data = itemEntity.getPersistentData();
        // A tagged item is skipped unless it also carries AllowMachineRemoteMovement.
        if (data.m_128441_("PreventRemoteMovement") && !data.m_128441_("AllowMachineRemoteMovement")) {
            return;
        }

        List<CollectorEntry> collectors = collectorsNear(level, itemEntity);
        if (collectors.isEmpty()) {
            return;
        }

        AABB itemBox = itemEntity.m_20191_();
        Vec3 itemPos = itemEntity.m_20182_();

        // The closest matching collector gets the first chance to take the stack
        CollectorBlockEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (CollectorEntry entry : collectors) {
            if (!entry.area().m_82381_(itemBox) || entry.collector().m_58901_()
                || !(entry.collector() instanceof CollectorAccess access)
                || !access.mysticmonstrosityfixes$matchesFilter(original)) {
                continue;
            }

            BlockPos pos = entry.collector().m_58899_();
            // Distances are squared, which keeps their order without a square root. Example: an
            // item at (10.2, 64.0, 5.5) and a collector at block (8, 64, 5) give offsets 1.7, -0.5
            // and 0.0 from the block centre, so 2.89 + 0.25 = 3.14.
            double dx = itemPos.f_82479_ - (pos.m_123341_() + 0.5);
            double dy = itemPos.f_82480_ - (pos.m_123342_() + 0.5);
            double dz = itemPos.f_82481_ - (pos.m_123343_() + 0.5);
            double distance = dx * dx + dy * dy + dz * dz;
            // Strict less-than keeps the earlier collector when two are equally near.
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = entry.collector();
            }
        }

        if (nearest == null) {
            return;
        }

        // What the nearest collector returns becomes the remainder, and the other collectors are
        // tried only when remainder.m_41619_() is false.
        ItemStack remainder = ((CollectorAccess) nearest).mysticmonstrosityfixes$collect(original.m_41777_());
        if (!remainder.m_41619_()) {
            // This pass skips the nearest collector, checks each filter against the current
            // remainder rather than the original, and stops once remainder.m_41619_() is true.
            for (CollectorEntry entry : collectors) {
                if (entry.collector() == nearest || !entry.area().m_82381_(itemBox) || entry.collector().m_58901_()
                    || !(entry.collector() instanceof CollectorAccess access)
                    || !access.mysticmonstrosityfixes$matchesFilter(remainder)) {
                    continue;
                }
                remainder = access.mysticmonstrosityfixes$collect(remainder);
                if (remainder.m_41619_()) {
                    break;
                }
            }
        }

        // When remainder.m_41619_() holds, the entity gets ItemStack.f_41583_ and the join is
        // cancelled, which keeps it out of the level; otherwise the remainder replaces the stack
        // only when its m_41613_ differs from the original's.
        if (remainder.m_41619_()) {
            itemEntity.m_32045_(ItemStack.f_41583_);
            event.setCanceled(true);
        } else if (remainder.m_41613_() != original.m_41613_()) {
            itemEntity.m_32045_(remainder);
        }
    }

    /**
     * Every item in the same chunk during the same game time gets the same list object, which is
     * built once and not copied.
     */
    private static List<CollectorEntry> collectorsNear(Level level, ItemEntity entity) {
        Cache cache = CACHES.get(level);
        if (cache == null) {
            cache = new Cache();
            CACHES.put(level, cache);
        }

        long tick = level.m_46467_();
        if (cache.tick != tick) {
            cache.tick = tick;
            cache.chunks.clear();
        }

        ChunkPos chunkPos = entity.m_146902_();
        long key = chunkPos.m_45588_();
        List<CollectorEntry> entries = cache.chunks.get(key);
        if (entries != null) {
            return entries;
        }

        entries = new ArrayList<>();
        int radius = chunkRadius();
        // The scan covers a square of (2r + 1) by (2r + 1) chunks around the item's chunk; radius
        // 1 gives 9 chunks.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                LevelChunk chunk = level.m_7726_().m_7131_(chunkPos.f_45578_ + dx, chunkPos.f_45579_ + dz);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity blockEntity : chunk.m_62954_().values()) {
                    if (blockEntity instanceof CollectorBlockEntity collector && !collector.m_58901_()) {
                        // Each collector's area is read at scan time and reused from the cache
                        // until the game time changes.
                        entries.add(new CollectorEntry(collector, collector.getAffectedArea()));
                    }
                }
            }
        }

        cache.chunks.put(key, entries);
        return entries;
    }

    // Number of chunks around the item to scan, covering the largest configured collector range
    private static int chunkRadius() {
        try {
            int max = Math.max(ItemCollectorsConfig.basicCollectorMaxRange.get(),
                ItemCollectorsConfig.advancedCollectorMaxRange.get());
            // Rounds the larger range up to whole chunks with a floor of one: 5 gives (5 + 15) /
            // 16 = 1, and 20 gives 35 / 16 = 2.
            return Math.max(1, (max + 15) / 16);
        } catch (Throwable ignored) {
            return 1;
        }
    }

    private record CollectorEntry(CollectorBlockEntity collector, AABB area) {
    }

    // Collectors found per chunk key; cleared whenever the game time changes
    private static final class Cache {
        private long tick = Long.MIN_VALUE;
        private final Long2ObjectMap<List<CollectorEntry>> chunks = new Long2ObjectOpenHashMap<>();
    }
}
