// Stand-in for RSLS's per-world random holders: only the members the mod reads. Each holder
// registers itself, under the lock, in the static set.
package com.ishland.fabric.rsls.common;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.StampedLock;
import java.util.function.Supplier;

public class WorldRandomHolder {
    private static final StampedLock lock = new StampedLock();
    public static final Set<WorldRandomHolder> randoms = new HashSet<>();

    /** Supplies the world the random belongs to. */
    private final Supplier<?> owner;

    public WorldRandomHolder(Supplier<?> owner) {
        this.owner = owner;
        long stamp = lock.writeLock();
        try {
            randoms.add(this);
        } finally {
            lock.unlockWrite(stamp);
        }
    }
}
