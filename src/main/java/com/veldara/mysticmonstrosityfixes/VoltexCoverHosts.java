/*
 * Caches the block ids from Covers.HOSTS and Covers.GLASS as strings so a namespace and path can
 * be tested with one set lookup. Both sets start empty, so every query returns false until rebuild
 * has run. rebuild builds each set locally and then swaps it into a volatile field, so a reader on
 * another thread sees a whole old set or a whole new one.
 */
package com.veldara.mysticmonstrosityfixes;

import com.jykito.industrialcore.block.custom.cover.Covers;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/** Ids ("namespace:path") of Voltex's cover hosts and structural-glass blocks. */
public final class VoltexCoverHosts {
    private static volatile Set<String> covers = Set.of();
    private static volatile Set<String> glass = Set.of();

    private VoltexCoverHosts() {
    }

    public static void rebuild() {
        covers = ids(Covers.HOSTS);
        glass = ids(Covers.GLASS);
    }

    public static boolean isGlass(String namespace, String path) {
        // The key joins namespace and path with ':', the same form ids builds, so the two must
        // stay alike or every lookup misses.
        return glass.contains(namespace + ':' + path);
    }

    public static boolean isCover(String namespace, String path) {
        return covers.contains(namespace + ':' + path);
    }

    private static Set<String> ids(Set<Block> blocks) {
        Set<String> ids = new HashSet<>();
        for (Block block : blocks) {
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
            // A block for which the registry returns no key is skipped, so it can never test as a
            // cover or as glass.
            if (id != null) ids.add(id.m_135827_() + ':' + id.m_135815_());
        }
        return ids;
    }
}
