// Stand-in for Item Collectors' collector block entity: its range and its item filter.
package com.supermartijn642.itemcollectors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class CollectorBlockEntity extends BlockEntity {
    private static final BlockEntityType<CollectorBlockEntity> TYPE = new BlockEntityType<>(Set.of());

    private final Supplier<Integer> range;
    private final Supplier<Boolean> hasFilter;
    private final List<ItemStack> filter = new ArrayList<>(Collections.nCopies(9, ItemStack.f_41583_));
    private boolean filterWhitelist;
    private boolean filterDurability;

    /** The basic collector has no filter; the advanced one has. */
    public CollectorBlockEntity(BlockPos pos, BlockState state, Supplier<Integer> range, Supplier<Boolean> hasFilter) {
        super(TYPE, pos, state);
        this.range = range;
        this.hasFilter = hasFilter;
    }

    /** The blocks within range of the collector, in every direction. */
    public AABB getAffectedArea() {
        int r = range.get();
        BlockPos pos = m_58899_();
        return new AABB(pos.m_123341_() - r, pos.m_123342_() - r, pos.m_123343_() - r,
                pos.m_123341_() + r + 1, pos.m_123342_() + r + 1, pos.m_123343_() + r + 1);
    }

    /** Set from the collector's screen. */
    public void setFilter(int slot, ItemStack stack) {
        filter.set(slot, stack);
    }

    /** Set from the collector's screen. */
    public void setFilterWhitelist(boolean whitelist) {
        filterWhitelist = whitelist;
    }
}
