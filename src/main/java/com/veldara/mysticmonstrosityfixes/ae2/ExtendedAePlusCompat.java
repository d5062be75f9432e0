/*
 * Detects whether the two storage classes named here have the split long/big amount layout by
 * reading their class bytes and checking for named fields and methods. isSplitStorageShape caches
 * the first definite answer in a volatile field. When either class cannot be read, it returns
 * false without caching, so a later call checks again.
 */
package com.veldara.mysticmonstrosityfixes.ae2;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

public final class ExtendedAePlusCompat {
    private static final String DATA_STORAGE = "com.extendedae_plus.util.storage.InfinityDataStorage";
    private static final String BIG_CELL_INVENTORY = "com.extendedae_plus.api.storage.InfinityBigIntegerCellInventory";
    private static volatile Boolean splitStorage;

    private ExtendedAePlusCompat() {}

    public static boolean isPresent() {
        // True only when the resource loader can find both classes.
        return ModResourceLoader.hasClass(DATA_STORAGE) && ModResourceLoader.hasClass(BIG_CELL_INVENTORY);
    }

    public static boolean isSplitStorageShape() {
        var cached = splitStorage;
        if (cached != null) return cached;
        Boolean detected = detectSplitStorage();
        // An unreadable class gives false here but leaves the cache empty for a retry.
        if (detected == null) return false;
        splitStorage = detected;
        return detected;
    }

    // Inspects the class bytes without loading them; null when either class cannot be read
    private static Boolean detectSplitStorage() {
        ClassNode storage = ModResourceLoader.readClass(DATA_STORAGE, false);
        ClassNode accessor = ModResourceLoader.readClass(BIG_CELL_INVENTORY, false);
        if (storage == null || accessor == null) return null;
        boolean longAmounts = hasField(storage, "longAmounts");
        boolean bigAmounts = hasField(storage, "bigAmounts");
        boolean legacyCombined = hasField(storage, "amounts");
        boolean setItemCount = hasMethod(storage, "setItemCount", "(Ljava/math/BigInteger;)V");
        boolean legacyAccessor = hasMethod(accessor, "getCellStoredMap", null);
        boolean storageAccessor = hasMethod(accessor, "getExistingCellStorage", "()Lcom/extendedae_plus/util/storage/InfinityDataStorage;");
        boolean writableAccessor = hasMethod(accessor, "getWritableCellStorage", "()Lcom/extendedae_plus/util/storage/InfinityDataStorage;");
        boolean save = hasMethod(accessor, "saveChanges", "()V");
        boolean newUuid = hasMethod(accessor, "assignNewUUID", "()Ljava/util/UUID;");
        boolean uuidAccessor = hasMethod(accessor, "hasUUID", "()Z") && hasMethod(accessor, "getUUID", "()Ljava/util/UUID;");
        boolean mutations = hasMethod(accessor, "insert", "(Lappeng/api/stacks/AEKey;JLappeng/api/config/Actionable;Lappeng/api/networking/security/IActionSource;)J")
                && hasMethod(accessor, "extract", "(Lappeng/api/stacks/AEKey;JLappeng/api/config/Actionable;Lappeng/api/networking/security/IActionSource;)J");
        // Requires every new member and the absence of the combined amounts field and the
        // stored-map getter, so a class that has both old and new members counts as not split.
        return longAmounts && bigAmounts && !legacyCombined && setItemCount
                && !legacyAccessor && storageAccessor && writableAccessor && save && newUuid && uuidAccessor && mutations;
    }

    private static boolean hasField(ClassNode node, String name) {
        // Only fields declared in this class node are checked, not inherited ones.
        for (FieldNode field : node.fields) if (name.equals(field.name)) return true;
        return false;
    }

    private static boolean hasMethod(ClassNode node, String name, String descriptor) {
        for (MethodNode method : node.methods) {
            // A null descriptor matches any method of that name, whatever its signature.
            if (name.equals(method.name) && (descriptor == null || descriptor.equals(method.desc))) return true;
        }
        return false;
    }
}
