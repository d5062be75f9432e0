/*
 * Removes a fixed list of legacy exact-storage mixin classes from the mixin config named by
 * ACO_CONFIG. It does this only when the legacy API and the split storage layout are both
 * detected. shouldRepair is the only place that sets approved, so it must return true before
 * install can act. install is synchronized and returns false whenever a precondition fails, which
 * lets callers try again later.
 */
package com.veldara.mysticmonstrosityfixes.ae2;

import com.mojang.logging.LogUtils;
import com.veldara.mysticmonstrosityfixes.MysticMixinConfig;
import com.veldara.mysticmonstrosityfixes.mixin.MixinConfigAccess;

import java.util.List;

import org.slf4j.Logger;

public final class ExtendedAePlusAcoCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String OPTION = "mixin.fixes.extendedae_aco_exact_storage_compat";
    private static final String ACO_CONFIG = "ae2_crafting_optimizer.mixins.json";
    private static final List<String> LEGACY_MIXINS = List.of(
            "com.syaru.ae2craftingoptimizer.mixin.ExtendedAePlusInfinityDataStorageConsistencyMixin",
            "com.syaru.ae2craftingoptimizer.mixin.ExtendedAePlusBigIntegerCellConsistencyMixin",
            "com.syaru.ae2craftingoptimizer.mixin.ExtendedAePlusBigIntegerCellInventoryAccessor"
    );
    /**
     * Set only after at least one class was removed; from then on install returns true at once.
     */
    private static volatile boolean installed;
    private static volatile boolean approved;

    private ExtendedAePlusAcoCompat() {}

    public static boolean installIfEnabled() {
        try {
            // Any error, including one from the option check, is logged and reported as false.
            return MysticMixinConfig.isEnabled(OPTION) && install();
        } catch (Throwable error) {
            LOGGER.warn("Could not disable ACO's incompatible ExtendedAE Plus exact-storage mixins", error);
            return false;
        }
    }

    public static synchronized boolean install() {
        if (installed) return true;
        if (!approved || !AcoCompat.hasLegacyExactStorageApi() || !ExtendedAePlusCompat.isSplitStorageShape()) return false;
        Object config = MixinConfigAccess.findConfig(ACO_CONFIG);
        // A config that is not found yet leaves installed false, so a later call can try again.
        if (config == null) {
            LOGGER.debug("ACO's mixin config is not ready for the ExtendedAE Plus compatibility fix yet");
            return false;
        }
        boolean removed = false;
        for (String mixin : LEGACY_MIXINS) removed |= MixinConfigAccess.removeMixinClass(config, mixin);
        // Reports failure when none of the listed classes was in the config.
        if (!removed) return false;
        LOGGER.info("Replaced ACO's ExtendedAE Plus 1.5-era exact-storage mixins with the 1.6.4 split-storage access bridge");
        installed = true;
        return true;
    }

    public static boolean shouldRepair() {
        boolean value = AcoCompat.hasLegacyExactStorageApi() && ExtendedAePlusCompat.isSplitStorageShape();
        // Once the check passes, approval stays set even if a later check would fail.
        if (value) approved = true;
        return value;
    }
}
