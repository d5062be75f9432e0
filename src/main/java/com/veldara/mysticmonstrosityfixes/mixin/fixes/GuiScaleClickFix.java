package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When GuiScaleAdditions's {@code scale()} receives the vanilla-computed GUI
 * scale, applies the "fine" option directly (in tenths, at least 0.5) and
 * records it as applied; a fine value of 0 keeps the incoming scale.
 */
@Pseudo
@Mixin(targets = "com.misanthropy.gui_scale_additions.Client", remap = false)
public class GuiScaleClickFix {

    @Shadow(remap = false) public static OptionInstance<Integer> FINE;
    @Shadow(remap = false) private static int applied;

    @Inject(method = "scale", at = @At("HEAD"), cancellable = true, remap = false)
    private static void mysticmonstrosityfixes$keepFineScale(Minecraft mc, double incoming, CallbackInfoReturnable<Double> cir) {
        // Recomputes the vanilla scale from the GUI scale option. In auto mode (0), a scale of 3
        // or more also has a compact form one lower, e.g. 4 gives 3.
        int guiScale = mc.f_91066_.m_231928_().m_231551_();
        int vanilla = mc.m_91268_().m_85385_(guiScale, mc.m_91390_());
        int compact = guiScale == 0 && vanilla >= 3 ? vanilla - 1 : vanilla;
        if (incoming != vanilla && incoming != compact) return; // not a vanilla-derived scale
        int fine = FINE.m_231551_();
        // Recorded as applied in both branches.
        applied = fine;
        if (fine == 0) {
            cir.setReturnValue(incoming);
        } else {
            // Fine is in tenths with a floor of 5: 12 gives 1.2, and 3 gives 0.5.
            cir.setReturnValue(Math.max(fine, 5) / 10d);
        }
    }
}
