/*
 * Gives the InfinityBigIntegerCellInventory the exact-amount access interfaces by mapping each
 * accessor onto the cell's own storage, UUID and save methods. Storage is always reached through
 * mmf$storage. Readers pass false, so querying an empty cell never allocates storage or a UUID;
 * only setting the exact total passes true. After each real insert or extract that moved a
 * positive amount, the exact view and the storage's item count go to
 * ExactBigIntegerCellConsistency.record, but only when that helper reports an expected total for
 * the view.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

import com.extendedae_plus.api.storage.InfinityBigIntegerCellInventory;
import com.extendedae_plus.util.storage.InfinityDataStorage;
import com.veldara.mysticmonstrosityfixes.ae2.ExactAmountView;
import com.veldara.mysticmonstrosityfixes.ae2.MmfExactStorageHolder;
import com.veldara.mysticmonstrosityfixes.ae2.MmfInfinityStorageAccess;
import com.syaru.ae2craftingoptimizer.access.ExtendedAePlusBigIntegerCellInventoryAccess;
import com.syaru.ae2craftingoptimizer.integration.ExactBigIntegerCellConsistency;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.math.BigInteger;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = InfinityBigIntegerCellInventory.class, priority = 500, remap = false)
public abstract class ExtendedAePlusBigIntegerCellAccessFix implements ExtendedAePlusBigIntegerCellInventoryAccess, MmfExactStorageHolder {
    @Unique private ExactAmountView mysticmonstrosityfixes$exactView;

    /**
     * Shadow bodies never run: Mixin binds these declarations to the target class's private
     * methods with the same signature.
     */
    @Shadow private InfinityDataStorage getExistingCellStorage() { throw new AssertionError(); }
    @Shadow private InfinityDataStorage getWritableCellStorage() { throw new AssertionError(); }
    @Shadow private void saveChanges() { throw new AssertionError(); }
    @Shadow private UUID assignNewUUID() { throw new AssertionError(); }
    @Shadow public abstract boolean hasUUID(); @Shadow public abstract UUID getUUID();

    /**
     * Returns the existing storage first; with create false a cell without storage yields null,
     * and with create true a UUID is made if needed before the writable storage is fetched.
     */
    @Override public InfinityDataStorage mmf$storage(boolean create) {
        InfinityDataStorage storage = this.getExistingCellStorage();
        if (storage != null) return storage;
        if (!create) return null;
        // The UUID is assigned before getWritableCellStorage is called, so the writable storage is
        // requested only once the cell has an identifier.
        if (!this.hasUUID()) this.assignNewUUID();
        return this.getWritableCellStorage();
    }

    /**
     * Does nothing when the cell has no storage yet or the storage does not implement
     * MmfInfinityStorageAccess.
     */
    @Override public void mmf$recalculateItemCount() {
        InfinityDataStorage storage = this.mmf$storage(false);
        if (storage instanceof MmfInfinityStorageAccess access) access.mmf$recalculateItemCount();
    }

    /**
     * Injected at RETURN so the callback already holds the amount the original insert or extract
     * reported.
     */
    @Inject(method = "insert", at = @At("RETURN"), remap = false)
    private void mysticmonstrosityfixes$recordAfterInsert(AEKey what, long amount, Actionable mode, IActionSource source, CallbackInfoReturnable<Long> callback) {
        this.mysticmonstrosityfixes$recordAfterNormalMutation(mode, callback);
    }

    @Inject(method = "extract", at = @At("RETURN"), remap = false)
    private void mysticmonstrosityfixes$recordAfterExtract(AEKey what, long amount, Actionable mode, IActionSource source, CallbackInfoReturnable<Long> callback) {
        this.mysticmonstrosityfixes$recordAfterNormalMutation(mode, callback);
    }

    @Unique
    private void mysticmonstrosityfixes$recordAfterNormalMutation(Actionable mode, CallbackInfoReturnable<Long> callback) {
        // SIMULATE calls change nothing, so only MODULATE is recorded.
        if (mode != Actionable.MODULATE) return;
        Long changed = callback.getReturnValue();
        // A result of 0 (for example an insert the cell refused entirely) or a null result means
        // nothing moved, so nothing is recorded.
        if (changed == null || changed <= 0L) return;
        InfinityDataStorage storage = this.mmf$storage(false);
        // A cell that never had storage has nothing to record, and passing false here keeps this
        // hook from creating storage.
        if (storage == null) return;
        Object2ObjectMap<AEKey, BigInteger> map = this.aco$getExactStoredAmounts();
        if (ExactBigIntegerCellConsistency.expectedTotal(map).isPresent()) {
            ExactBigIntegerCellConsistency.record(map, storage.getItemCount());
        }
    }

    /**
     * The view is built on first use and then cached for this inventory instance, so every caller
     * gets the same ExactAmountView object.
     */
    @Override public Object2ObjectMap<AEKey, BigInteger> aco$getExactStoredAmounts() { if (this.mysticmonstrosityfixes$exactView == null) this.mysticmonstrosityfixes$exactView = new ExactAmountView(this); return this.mysticmonstrosityfixes$exactView; }
    /**
     * An empty cell with no storage reports 0 types rather than creating storage.
     */
    @Override public int aco$getExactStoredTypeCount() { InfinityDataStorage storage = this.mmf$storage(false); return storage == null ? 0 : storage.size(); }
    @Override public void aco$setExactStoredTypeCount(int types) {}
    /**
     * As with the type count, a cell without storage reports BigInteger.ZERO.
     */
    @Override public BigInteger aco$getExactStoredTotal() { InfinityDataStorage storage = this.mmf$storage(false); return storage == null ? BigInteger.ZERO : storage.getItemCount(); }
    /**
     * Passes true, so setting a total on an empty cell creates its storage and UUID; the value is
     * applied only if that storage implements MmfInfinityStorageAccess.
     */
    @Override public void aco$setExactStoredTotal(BigInteger total) { InfinityDataStorage storage = this.mmf$storage(true); if (storage instanceof MmfInfinityStorageAccess access) access.mmf$setExactItemCount(total); }
    @Override public void aco$saveExactChanges() { this.saveChanges(); }
    @Override public boolean aco$hasExactStorageUuid() { return this.hasUUID(); }
    @Override public UUID aco$getExactStorageUuid() { return this.getUUID(); }
    @Override public UUID aco$assignExactStorageUuid() { return this.assignNewUUID(); }
}
