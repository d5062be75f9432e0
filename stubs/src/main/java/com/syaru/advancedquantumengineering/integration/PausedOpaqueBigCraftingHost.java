// Stand-in for Advanced Quantum Engineering's paused opaque host (an optimizer payload kept while
// paused): only the members the mod calls. Its snapshot reports the paused host as overcommitted.
package com.syaru.advancedquantumengineering.integration;

import java.math.BigInteger;

public class PausedOpaqueBigCraftingHost {
    private final BigInteger capacity;
    private final BigInteger reserved;
    private final String backendId;

    public PausedOpaqueBigCraftingHost(BigInteger capacity, BigInteger reserved, String backendId) {
        this.capacity = capacity;
        this.reserved = reserved;
        this.backendId = backendId;
    }

    public BigInteger physicalCapacity() {
        return capacity;
    }

    public BigInteger reserved() {
        return reserved;
    }

    public String backendId() {
        return backendId;
    }

    public AQEHostSnapshot snapshot(long revision) {
        return new AQEHostSnapshot(revision, capacity, reserved, capacity.subtract(reserved), 0L, 0L, 0L, true, backendId);
    }
}
