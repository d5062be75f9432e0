/*
 * Cancels the AE2 version check in the crafting optimizer's experimental compatibility validator
 * at its head, so the check's own body never runs, after reporting the skip through
 * AcoVersionAudit.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.veldara.mysticmonstrosityfixes.ae2.AcoVersionAudit;
import com.syaru.ae2craftingoptimizer.integration.ExperimentalCompatibilityValidator;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ExperimentalCompatibilityValidator.class, remap = false)
public abstract class AcoAe2VersionAuditBypassFix {
    @Inject(
            method = "requireSupportedAe2Version",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void mysticmonstrosityfixes$skipAe2VersionAudit(List<String> missing, CallbackInfo callback) {
        AcoVersionAudit.notifyBypassed();
        // Cancelling a void method at HEAD returns at once, so the check adds nothing to the
        // missing list it was given.
        callback.cancel();
    }
}
