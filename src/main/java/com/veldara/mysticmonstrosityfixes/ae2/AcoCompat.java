/*
 * Answers three yes/no questions by asking the mod resource class loader for resource paths: the
 * package directory, and two fixed groups of class files that must all be found. Each answer is
 * worked out on first use and cached in a volatile Boolean. Two threads racing on the first call
 * may both do the lookup, which only repeats it.
 */
package com.veldara.mysticmonstrosityfixes.ae2;

/**
 * Detects which AE2 Crafting Optimizer line is installed from class resources, without loading
 * its classes. Runs inside the mixin plugin, so nothing here throws; each answer is remembered.
 */
public final class AcoCompat {
    private static final String PACKAGE = "com.syaru.ae2craftingoptimizer.";
    private static final String[] LEGACY_CLASSES = {
            PACKAGE + "mixin.CraftingTreeCalculationMemoMixin",
            PACKAGE + "optimization.CraftingCalculationMemo",
            PACKAGE + "integration.ExperimentalCompatibilityValidator"
    };
    private static final String[] LEGACY_EXACT_STORAGE_CLASSES = {
            PACKAGE + "access.ExtendedAePlusBigIntegerCellInventoryAccess",
            PACKAGE + "integration.ExactBigIntegerCellConsistency"
    };
    /**
     * null means not yet checked; after the first call each field holds the cached answer, and
     * nothing here clears it.
     */
    private static volatile Boolean present;
    private static volatile Boolean legacy;
    private static volatile Boolean legacyExactStorageApi;

    private AcoCompat() {}

    public static boolean isPresent() {
        if (present == null) {
            // The trailing '.' becomes '/', so this looks up the directory
            // com/syaru/ae2craftingoptimizer/ with no .class suffix.
            present = hasResource(PACKAGE.replace('.', '/'));
        }
        return present;
    }

    public static boolean isLegacy() {
        if (legacy == null) {
            legacy = hasAll(LEGACY_CLASSES);
        }
        return legacy;
    }

    public static boolean hasLegacyExactStorageApi() {
        if (legacyExactStorageApi == null) {
            legacyExactStorageApi = hasAll(LEGACY_EXACT_STORAGE_CLASSES);
        }
        return legacyExactStorageApi;
    }

    private static boolean hasAll(String[] classNames) {
        for (String className : classNames) {
            // Converts a class name to its file path, for example
            // ...integration.ExactBigIntegerCellConsistency to
            // .../integration/ExactBigIntegerCellConsistency.class. It stops at the first file
            // that is missing.
            if (!hasResource(className.replace('.', '/') + ".class")) return false;
        }
        return true;
    }

    private static boolean hasResource(String path) {
        try {
            ClassLoader loader = ModResourceLoader.get();
            // A null loader counts as absent, and any runtime or linkage error is turned into
            // false, so the mixin plugin never sees an exception from here.
            return loader != null && loader.getResource(path) != null;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }
}
