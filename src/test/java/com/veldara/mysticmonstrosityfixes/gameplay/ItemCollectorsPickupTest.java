/*
 * Checks that an item collector takes a new item entity straight into the inventory below it when
 * the entity joins the level. Each test builds a fresh level with a collector and a one-slot
 * Chest, then posts an EntityJoinLevelEvent for an item inside the collector's area. The checks
 * cover partial fits, a whitelist filter, and the persistent-data flags that keep an item from
 * being moved.
 */
package com.veldara.mysticmonstrosityfixes.gameplay;

import static org.junit.jupiter.api.Assertions.*;

import com.supermartijn642.itemcollectors.CollectorBlock;
import com.supermartijn642.itemcollectors.CollectorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.items.IItemHandler;

import org.junit.jupiter.api.Test;

class ItemCollectorsPickupTest {
    private static final Item COBBLE = new Item(new Item.Properties());
    private static final Item DIRT = new Item(new Item.Properties());

    /** One slot holding up to {@code limit} items: the inventory below the collector. */
    private static final class Chest extends BlockEntity implements IItemHandler {
        private final int limit;
        private ItemStack slot = ItemStack.f_41583_;

        Chest(BlockPos pos, int limit) {
            super(null, pos, Blocks.f_50016_.m_49966_());
            this.limit = limit;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            // Any capability other than the item handler returns empty.
            return cap == ForgeCapabilities.ITEM_HANDLER ? LazyOptional.of(() -> (T) this) : LazyOptional.empty();
        }

        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int index) {
            return slot;
        }

        @Override
        public boolean isItemValid(int index, ItemStack stack) {
            return true;
        }

        @Override
        public ItemStack insertItem(int index, ItemStack stack, boolean simulate) {
            // An occupied slot holding a different item takes nothing and hands the whole stack
            // back.
            if (!slot.m_41619_() && !ItemStack.m_150942_(slot, stack)) return stack;
            // With a limit of 4, an empty slot and 10 offered, moved is min(4 - 0, 10) = 4, so 6
            // come back.
            int moved = Math.min(limit - slot.m_41613_(), stack.m_41613_());
            // A simulated insert computes the remainder but leaves the slot unchanged.
            if (!simulate) slot = new ItemStack(stack.m_41720_(), slot.m_41613_() + moved);
            return moved == stack.m_41613_() ? ItemStack.f_41583_ : new ItemStack(stack.m_41720_(), stack.m_41613_() - moved);
        }
    }

    private record Setup(ServerLevel level, CollectorBlockEntity collector, Chest chest) {
    }

    /** A collector at (0, 64, 0) facing down onto a chest, in a fresh level. */
    private static Setup setup(boolean hasFilter, int chestLimit) {
        ServerLevel level = new ServerLevel();
        BlockPos pos = new BlockPos(0, 64, 0);
        // The 2 and the filter flag are handed to the collector as suppliers.
        CollectorBlockEntity collector = new CollectorBlockEntity(pos, new CollectorBlock().m_49966_(), () -> 2, () -> hasFilter);
        Chest chest = new Chest(pos.m_121945_(Direction.DOWN), chestLimit);
        level.m_151523_(collector);
        // Both block entities must be in the level for the collector to find the chest at its
        // position.
        level.m_151523_(chest);
        return new Setup(level, collector, chest);
    }

    private static boolean drop(Setup setup, ItemEntity item) {
        // Forge's bus returns true when the event was cancelled, which here means the whole stack
        // went in and the entity does not join the level.
        return MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(item, setup.level()));
    }

    @Test
    void newItemInAreaGoesStraightIntoTheInventoryAsFilterAllows() {
        Setup whole = setup(false, 64);
        // The item starts at (1.5, 64, 0.5), inside the collector's area.
        ItemEntity all = new ItemEntity(whole.level(), 1.5, 64, 0.5, new ItemStack(COBBLE, 10));
        assertTrue(drop(whole, all));
        assertTrue(all.m_32055_().m_41619_());
        assertEquals(10, whole.chest().slot.m_41613_());

        Setup part = setup(false, 4);
        ItemEntity rest = new ItemEntity(part.level(), 1.5, 64, 0.5, new ItemStack(COBBLE, 10));
        // Only 4 fit, so the event is not cancelled and the entity stays with the 6 left over.
        assertFalse(drop(part, rest));
        assertEquals(6, rest.m_32055_().m_41613_());
        assertEquals(4, part.chest().slot.m_41613_());

        Setup filtered = setup(true, 64);
        // A whitelist holding only dirt leaves cobblestone on the ground and the chest empty.
        filtered.collector().setFilter(0, new ItemStack(DIRT, 1));
        filtered.collector().setFilterWhitelist(true);
        ItemEntity kept = new ItemEntity(filtered.level(), 1.5, 64, 0.5, new ItemStack(COBBLE, 10));
        assertFalse(drop(filtered, kept));
        assertEquals(10, kept.m_32055_().m_41613_());
        assertTrue(filtered.chest().slot.m_41619_());
    }

    @Test
    void itemsMarkedAgainstRemoteMovementStayUnlessMachinesMayMoveThem() {
        Setup setup = setup(false, 64);
        ItemEntity held = new ItemEntity(setup.level(), 1.5, 64, 0.5, new ItemStack(COBBLE, 10));
        held.getPersistentData().m_128379_("PreventRemoteMovement", true);
        // PreventRemoteMovement alone keeps the item where it is. Adding
        // AllowMachineRemoteMovement lets the collector take it.
        assertFalse(drop(setup, held));
        assertEquals(10, held.m_32055_().m_41613_());

        ItemEntity allowed = new ItemEntity(setup.level(), 1.5, 64, 0.5, new ItemStack(COBBLE, 10));
        allowed.getPersistentData().m_128379_("PreventRemoteMovement", true);
        allowed.getPersistentData().m_128379_("AllowMachineRemoteMovement", true);
        assertTrue(drop(setup, allowed));
        assertEquals(10, setup.chest().slot.m_41613_());
    }
}
