// Stand-in for one of AE2 Crafting Optimizer's mixins for ExtendedAE Plus 1.5, whose cell kept one
// combined amount map.
package com.syaru.ae2craftingoptimizer.mixin;

import appeng.api.stacks.AEKey;

import com.extendedae_plus.api.storage.InfinityBigIntegerCellInventory;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.math.BigInteger;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = InfinityBigIntegerCellInventory.class, remap = false)
public interface ExtendedAePlusBigIntegerCellInventoryAccessor {
    @Invoker("getCellStoredMap")
    Object2ObjectMap<AEKey, BigInteger> aco$getCellStoredMap();
}
