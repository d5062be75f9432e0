// Stand-in for AE2 Crafting Optimizer's exact-storage access to ExtendedAE Plus cells: only the
// members the mod calls.
package com.syaru.ae2craftingoptimizer.access;

import appeng.api.stacks.AEKey;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.math.BigInteger;
import java.util.UUID;

public interface ExtendedAePlusBigIntegerCellInventoryAccess {
    Object2ObjectMap<AEKey, BigInteger> aco$getExactStoredAmounts();

    int aco$getExactStoredTypeCount();

    void aco$setExactStoredTypeCount(int types);

    BigInteger aco$getExactStoredTotal();

    void aco$setExactStoredTotal(BigInteger total);

    void aco$saveExactChanges();

    boolean aco$hasExactStorageUuid();

    UUID aco$getExactStorageUuid();

    UUID aco$assignExactStorageUuid();
}
