/*
 * Presents a cell's split exact-amount storage as one map from key to positive BigInteger, reading
 * and writing through the two backing maps of the holder's storage. A key's amount sits in the
 * long map when it fits in a signed long and in the big map otherwise. Reads prefer a positive
 * long amount and fall back to the big map. Each write clears the key from the other map and then
 * asks the holder to recount its items. When the holder has no storage, the view reads as empty,
 * and only put asks the holder to create storage.
 */
package com.veldara.mysticmonstrosityfixes.ae2;

import appeng.api.stacks.AEKey;

import it.unimi.dsi.fastutil.objects.AbstractObject2ObjectMap;
import it.unimi.dsi.fastutil.objects.AbstractObjectSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ExactAmountView extends AbstractObject2ObjectMap<AEKey, BigInteger> {
    /**
     * The storage is fetched from the holder on every call, so the view keeps no storage reference
     * of its own.
     */
    private final MmfExactStorageHolder holder;

    public ExactAmountView(MmfExactStorageHolder holder) {
        this.holder = holder;
    }

    @Override
    public BigInteger get(Object key) {
        // Null and non-key arguments read as absent.
        if (!(key instanceof AEKey what)) return null;
        var storage = holder.mmf$storage(false);
        if (storage == null) return null;
        var access = (MmfInfinityStorageAccess) storage;
        // A long entry of zero or less is passed over so the big map decides; for example, a long
        // entry of 0 with a big entry of 5 reads as 5.
        if (access.mmf$longAmounts().containsKey(what)) {
            long count = access.mmf$longAmounts().getLong(what);
            if (count > 0) return BigInteger.valueOf(count);
        }
        BigInteger count = access.mmf$bigAmounts().get(what);
        // Missing and non-positive big amounts both read as null, so get never returns a zero or
        // negative amount.
        return count == null || count.signum() <= 0 ? null : count;
    }

    @Override
    public boolean containsKey(Object key) {
        // Presence follows get, so a key stored with a zero amount counts as absent.
        return get(key) != null;
    }

    @Override
    public BigInteger put(AEKey key, BigInteger value) {
        // The old value is read before storage may be created, so a put on a holder without
        // storage returns null.
        BigInteger previous = get(key);
        var storage = holder.mmf$storage(true);
        // A null key, or a holder that still yields no storage, changes nothing.
        if (storage == null || key == null) return previous;
        var access = (MmfInfinityStorageAccess) storage;
        // Null or non-positive values act as removal, which matches get treating such amounts as
        // absent.
        if (value == null || value.signum() <= 0) {
            access.mmf$longAmounts().removeLong(key);
            access.mmf$bigAmounts().remove(key);
        } else if (value.bitLength() <= 63) {
            // Fits in a long: keep it in the long map only
            access.mmf$longAmounts().put(key, value.longValue());
            access.mmf$bigAmounts().remove(key);
        } else {
            // A bitLength of 64 or more lands here; for example, 2^63 has bitLength 64 and is
            // stored here, while Long.MAX_VALUE has bitLength 63 and goes to the long map.
            access.mmf$bigAmounts().put(key, value);
            access.mmf$longAmounts().removeLong(key);
        }
        // Runs after every branch so the holder's item count matches the maps.
        holder.mmf$recalculateItemCount();
        return previous;
    }

    @Override
    public BigInteger remove(Object key) {
        BigInteger previous = get(key);
        // Returns what get reported before removal, even when there was nothing to remove.
        if (!(key instanceof AEKey what)) return previous;
        var storage = holder.mmf$storage(false);
        if (storage == null) return previous;
        var access = (MmfInfinityStorageAccess) storage;
        access.mmf$longAmounts().removeLong(what);
        access.mmf$bigAmounts().remove(what);
        holder.mmf$recalculateItemCount();
        return previous;
    }

    @Override
    public void clear() {
        var storage = holder.mmf$storage(false);
        if (storage == null) return;
        var access = (MmfInfinityStorageAccess) storage;
        access.mmf$longAmounts().clear();
        access.mmf$bigAmounts().clear();
        holder.mmf$recalculateItemCount();
    }

    @Override
    public int size() {
        var storage = holder.mmf$storage(false);
        if (storage == null) return 0;
        var access = (MmfInfinityStorageAccess) storage;
        int size = 0;
        // Counts positive long entries; the loop below adds only big entries that get would
        // actually return.
        for (long amount : access.mmf$longAmounts().values()) if (amount > 0) size++;
        // Big amounts only count when no positive long amount already covers the key
        for (var entry : access.mmf$bigAmounts().entrySet()) {
            BigInteger amount = entry.getValue();
            if (amount != null && amount.signum() > 0 && (!access.mmf$longAmounts().containsKey(entry.getKey()) || access.mmf$longAmounts().getLong(entry.getKey()) <= 0)) size++;
        }
        return size;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public ObjectSet<Entry<AEKey, BigInteger>> object2ObjectEntrySet() {
        return new AbstractObjectSet<>() {
            @Override
            public ObjectIterator<Entry<AEKey, BigInteger>> iterator() {
                // Entries are copied into a list first, so later changes to the storage do not
                // alter what this iterator returns.
                List<Entry<AEKey, BigInteger>> entries = new ArrayList<>();
                var storage = holder.mmf$storage(false);
                if (storage != null) {
                    var access = (MmfInfinityStorageAccess) storage;
                    for (var entry : access.mmf$longAmounts().object2LongEntrySet()) {
                        long amount = entry.getLongValue();
                        if (amount > 0) entries.add(new BasicEntry<>(entry.getKey(), BigInteger.valueOf(amount)));
                    }
                    for (var entry : access.mmf$bigAmounts().object2ObjectEntrySet()) {
                        BigInteger amount = entry.getValue();
                        if (amount != null && amount.signum() > 0 && (!access.mmf$longAmounts().containsKey(entry.getKey()) || access.mmf$longAmounts().getLong(entry.getKey()) <= 0)) entries.add(new BasicEntry<>(entry.getKey(), amount));
                    }
                }
                // Removal goes through the view, so the storage and its item count follow.
                Iterator<Entry<AEKey, BigInteger>> snapshot = entries.iterator();
                return new ObjectIterator<>() {
                    // Holds the last returned entry so that remove knows which key to clear.
                    private Entry<AEKey, BigInteger> last;
                    @Override public boolean hasNext() { return snapshot.hasNext(); }
                    @Override public Entry<AEKey, BigInteger> next() { return last = snapshot.next(); }
                    @Override public void remove() { ExactAmountView.this.remove(last.getKey()); }
                };
            }

            @Override
            public int size() {
                // Recomputed from the storage on every call, so it can differ from a snapshot that
                // an iterator took earlier.
                return ExactAmountView.this.size();
            }
        };
    }
}
