// Stand-in for Advanced Quantum Engineering's crafting host snapshot: only the members the mod calls.
// An invalid snapshot is refused, as CPU loading does.
package com.syaru.advancedquantumengineering.integration;

import java.math.BigInteger;

public record AQEHostSnapshot(long revision, BigInteger capacity, BigInteger reserved, BigInteger available,
        long runningJobs, long queuedJobs, long pausedJobs, boolean overcommitted, String backendId) {
    public AQEHostSnapshot {
        if (revision < 0 || capacity.signum() < 0 || reserved.signum() < 0 || available.signum() < 0) {
            throw new IllegalArgumentException("Invalid host snapshot: negative value");
        }
        if (overcommitted != reserved.compareTo(capacity) > 0) {
            throw new IllegalArgumentException("Invalid host snapshot: overcommitted flag does not match reserved and capacity");
        }
    }
}
