// Stand-in for ExtendedAE Plus 1.6's cell storage: only the members the mod calls. Amounts that fit
// a long sit in one map, larger ones in the other.
package com.extendedae_plus.util.storage;

import appeng.api.stacks.AEKey;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.math.BigInteger;

public class InfinityDataStorage {
    public final Object2LongMap<AEKey> longAmounts = new Object2LongOpenHashMap<>();
    public final Object2ObjectMap<AEKey, BigInteger> bigAmounts = new Object2ObjectOpenHashMap<>();
    private BigInteger itemCount = BigInteger.ZERO;

    public BigInteger getItemCount() {
        return itemCount;
    }

    private void setItemCount(BigInteger itemCount) {
        this.itemCount = itemCount;
    }

    public int size() {
        return longAmounts.size() + bigAmounts.size();
    }

    /** Adds to a key's long amount; returns what was added. */
    public long add(AEKey what, long amount) {
        longAmounts.put(what, longAmounts.getLong(what) + amount);
        setItemCount(itemCount.add(BigInteger.valueOf(amount)));
        return amount;
    }

    /** Takes up to amount from a key's long amount; returns what was taken. */
    public long remove(AEKey what, long amount) {
        long taken = Math.min(amount, longAmounts.getLong(what));
        if (taken <= 0) return 0;
        if (taken == longAmounts.getLong(what)) longAmounts.removeLong(what);
        else longAmounts.put(what, longAmounts.getLong(what) - taken);
        setItemCount(itemCount.subtract(BigInteger.valueOf(taken)));
        return taken;
    }
}
