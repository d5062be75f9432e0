/*
 * Supplies storage, creating it on request, and recounts items after changes.
 */
package com.veldara.mysticmonstrosityfixes.ae2;

import com.extendedae_plus.util.storage.InfinityDataStorage;

public interface MmfExactStorageHolder {
    InfinityDataStorage mmf$storage(boolean create);
    void mmf$recalculateItemCount();
}
