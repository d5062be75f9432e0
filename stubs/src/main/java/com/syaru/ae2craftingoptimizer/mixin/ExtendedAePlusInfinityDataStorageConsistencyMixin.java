// Stand-in for one of AE2 Crafting Optimizer's mixins for ExtendedAE Plus 1.5, whose storage kept
// one combined amount map.
package com.syaru.ae2craftingoptimizer.mixin;

import appeng.api.stacks.AEKey;

import com.extendedae_plus.util.storage.InfinityDataStorage;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.math.BigInteger;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = InfinityDataStorage.class, remap = false)
public abstract class ExtendedAePlusInfinityDataStorageConsistencyMixin {
    @Shadow @Final public Object2ObjectMap<AEKey, BigInteger> amounts;
}
