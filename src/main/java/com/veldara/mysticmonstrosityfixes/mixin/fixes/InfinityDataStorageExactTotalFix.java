/*
 * Exposes the two per-key amount maps of InfinityDataStorage through MmfInfinityStorageAccess and
 * lets callers reset the storage's item count, either to a given value or to a fresh sum of both
 * maps. The sum adds long and BigInteger entries into one BigInteger, so the total cannot
 * overflow.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import appeng.api.stacks.AEKey;

import com.extendedae_plus.util.storage.InfinityDataStorage;
import com.veldara.mysticmonstrosityfixes.ae2.MmfInfinityStorageAccess;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.math.BigInteger;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = InfinityDataStorage.class, priority = 500, remap = false)
public abstract class InfinityDataStorageExactTotalFix implements MmfInfinityStorageAccess {
    @Shadow @Final public Object2LongMap<AEKey> longAmounts;
    @Shadow @Final public Object2ObjectMap<AEKey, BigInteger> bigAmounts;

    /**
     * Mixin binds calls here to the target's private setter, so this body never runs.
     */
    @Shadow private void setItemCount(BigInteger itemCount) {
        throw new AssertionError();
    }

    @Override
    public Object2LongMap<AEKey> mmf$longAmounts() {
        return longAmounts;
    }

    @Override
    public Object2ObjectMap<AEKey, BigInteger> mmf$bigAmounts() {
        return bigAmounts;
    }

    @Override
    public BigInteger mmf$mapTotal() {
        // Only positive amounts are counted in either map, and empty maps give ZERO; for example
        // longs 5 and -2 plus a big amount of 10 give 15.
        BigInteger exact = BigInteger.ZERO;
        for (long amount : longAmounts.values()) {
            if (amount > 0) {
                exact = exact.add(BigInteger.valueOf(amount));
            }
        }
        for (BigInteger amount : bigAmounts.values()) {
            if (amount != null && amount.signum() > 0) {
                exact = exact.add(amount);
            }
        }
        return exact;
    }

    @Override
    public void mmf$setExactItemCount(BigInteger itemCount) {
        // Null or negative input is stored as zero, so this path never sets a negative count.
        this.setItemCount(itemCount != null && itemCount.signum() >= 0 ? itemCount : BigInteger.ZERO);
    }

    @Override
    public void mmf$recalculateItemCount() {
        setItemCount(mmf$mapTotal());
    }
}
