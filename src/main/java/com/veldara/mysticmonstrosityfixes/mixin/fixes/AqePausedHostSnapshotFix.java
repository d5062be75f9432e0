/*
 * Replaces the snapshot of a paused crafting host with one built directly from the host's
 * capacity, reserved amount and backend id. The target snapshot body never runs.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.syaru.advancedquantumengineering.integration.AQEHostSnapshot;

import java.math.BigInteger;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.syaru.advancedquantumengineering.integration.PausedOpaqueBigCraftingHost", remap = false)
public abstract class AqePausedHostSnapshotFix {
    @Shadow
    public abstract BigInteger physicalCapacity();

    @Shadow
    public abstract BigInteger reserved();

    @Shadow
    public abstract String backendId();

    @Inject(method = "snapshot", at = @At("HEAD"), cancellable = true, remap = false)
    private void mysticmonstrosityfixes$validPausedSnapshot(long revision, CallbackInfoReturnable<AQEHostSnapshot> callback) {
        BigInteger capacity = physicalCapacity();
        BigInteger reserved = reserved();
        String backend = backendId();
        // A null backend id is replaced by a fixed label, so the snapshot always carries one.
        if (backend == null) {
            backend = "paused";
        }
        // Negative revisions are clamped, so -5 becomes 0, while 0 and positive values pass
        // through.
        long safeRevision = Math.max(0L, revision);
        // With reserved 120 against capacity 100, free is reported as zero and the boolean is
        // true. Otherwise free is capacity minus reserved, so 100 and 30 give 70 with the boolean
        // false, and the free value is never negative.
        if (reserved.compareTo(capacity) > 0) {
            callback.setReturnValue(new AQEHostSnapshot(safeRevision, capacity, reserved, BigInteger.ZERO, 0L, 0L, 0L, true, backend));
        } else {
            callback.setReturnValue(new AQEHostSnapshot(safeRevision, capacity, reserved, capacity.subtract(reserved), 0L, 0L, 0L, false, backend));
        }
    }
}
