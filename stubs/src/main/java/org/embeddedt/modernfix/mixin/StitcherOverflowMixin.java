// Stand-in for ModernFix's stitcher patch (applied through stubs' modernfix.mixins.json): ModernFix reports
// an atlas that outgrows the maximum size on its "ModernFix" logger.
package org.embeddedt.modernfix.mixin;

import net.minecraft.client.renderer.texture.Stitcher;

import org.apache.logging.log4j.LogManager;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Stitcher.class)
public class StitcherOverflowMixin {
    @Shadow @Final private int maxWidth;
    @Shadow @Final private int maxHeight;

    @Inject(method = "stitch", at = @At(value = "NEW", target = "net/minecraft/client/renderer/texture/StitcherException"))
    private void reportOverflow(CallbackInfo ci) {
        LogManager.getLogger("ModernFix").warn("Requested atlas size {}x{} exceeds maximum of {}x{}",
                maxWidth, maxHeight * 2, maxWidth, maxHeight);
    }
}
