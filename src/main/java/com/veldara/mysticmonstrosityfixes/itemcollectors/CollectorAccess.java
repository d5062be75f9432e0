/*
 * Two calls a collector answers: whether a stack passes its filter, and an insertion whose
 * leftover stays with the caller.
 */
package com.veldara.mysticmonstrosityfixes.itemcollectors;

import net.minecraft.world.item.ItemStack;

/** What a collector block entity offers the instant pickup: its filter and direct insertion into its output. */
public interface CollectorAccess {
    boolean mysticmonstrosityfixes$matchesFilter(ItemStack stack);

    /** Returns what was not taken. */
    ItemStack mysticmonstrosityfixes$collect(ItemStack stack);
}
