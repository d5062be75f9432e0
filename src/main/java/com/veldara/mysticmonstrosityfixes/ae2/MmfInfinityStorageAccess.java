/*
 * Exposes a storage's long and big amount maps, its map total, an exact item count setter and an
 * item recount to this package.
 */
package com.veldara.mysticmonstrosityfixes.ae2;

import appeng.api.stacks.AEKey;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.math.BigInteger;

public interface MmfInfinityStorageAccess {
    Object2LongMap<AEKey> mmf$longAmounts();
    Object2ObjectMap<AEKey, BigInteger> mmf$bigAmounts();
    BigInteger mmf$mapTotal();
    void mmf$setExactItemCount(BigInteger value);
    void mmf$recalculateItemCount();
}
