// Stand-in for ExtendedAE Plus 1.6's infinite cell inventory: only the members the mod calls. A cell
// finds its storage by UUID in the world's saved cell data.
package com.extendedae_plus.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

import com.extendedae_plus.util.storage.InfinityDataStorage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class InfinityBigIntegerCellInventory {
    private static final Map<UUID, InfinityDataStorage> SAVED = new ConcurrentHashMap<>();
    private UUID uuid;

    private InfinityDataStorage getExistingCellStorage() {
        return uuid == null ? null : SAVED.get(uuid);
    }

    private InfinityDataStorage getWritableCellStorage() {
        return SAVED.computeIfAbsent(uuid, ignored -> new InfinityDataStorage());
    }

    private void saveChanges() {
    }

    private UUID assignNewUUID() {
        uuid = UUID.randomUUID();
        return uuid;
    }

    public boolean hasUUID() {
        return uuid != null;
    }

    public UUID getUUID() {
        return uuid;
    }

    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        if (amount <= 0) return 0;
        if (mode == Actionable.SIMULATE) return amount;
        if (!hasUUID()) assignNewUUID();
        long inserted = getWritableCellStorage().add(what, amount);
        saveChanges();
        return inserted;
    }

    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        InfinityDataStorage storage = getExistingCellStorage();
        if (storage == null || amount <= 0) return 0;
        if (mode == Actionable.SIMULATE) return Math.min(amount, storage.longAmounts.getLong(what));
        long extracted = storage.remove(what, amount);
        saveChanges();
        return extracted;
    }
}
