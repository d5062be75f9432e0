/*
 * Runs at the head of ClientSetup.onModifyBakingResult and calls VoltexCoverHosts.rebuild() every
 * time. It then cancels the original handler when the event's model map is a ModernFix class,
 * leaving cover wrapping to the on-demand hook in VoltexDynamicCoverFix.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.jykito.industrialcore.client.ClientSetup;
import com.veldara.mysticmonstrosityfixes.VoltexCoverHosts;

import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.ModelEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Rebuilds the Voltex cover hosts, then skips the cover bake when ModernFix supplies the model map. */
@Mixin(value = ClientSetup.class, remap = false)
public class VoltexCoverBakeFix {

    @Inject(method = "onModifyBakingResult", at = @At("HEAD"), cancellable = true, remap = false)
    private static void mysticmonstrosityfixes$deferCoverBake(ModelEvent.ModifyBakingResult event, CallbackInfo ci) {
        VoltexCoverHosts.rebuild();
        Map<ResourceLocation, BakedModel> models = event.getModels();
        // The test looks at the package prefix of the runtime map class, so a map from any other
        // package lets the original handler run.
        if (models.getClass().getName().startsWith("org.embeddedt.modernfix.")) {
            ci.cancel();
        }
    }
}
