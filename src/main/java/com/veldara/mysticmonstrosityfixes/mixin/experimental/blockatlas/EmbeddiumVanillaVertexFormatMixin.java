/*
 * Forces canUseVanillaVertices to answer true whenever no shader pack is active, overriding what
 * the method computed. With a shader pack active, its own result stands.
 */
package com.veldara.mysticmonstrosityfixes.mixin.experimental.blockatlas;

import com.veldara.mysticmonstrosityfixes.BlockAtlasPages;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Priority 0 sits below the Mixin default of 1000, so this mixin is applied before
 * default-priority mixins on the same class.
 */
@Mixin(targets = "me.jellysquid.mods.sodium.client.SodiumClientMod", priority = 0, remap = false)
public class EmbeddiumVanillaVertexFormatMixin {
    @Inject(method = "canUseVanillaVertices", at = @At("RETURN"), cancellable = true, remap = false)
    private static void mysticmonstrosityfixes$floatPageUv(CallbackInfoReturnable<Boolean> callback) {
        if (!BlockAtlasPages.shaderPackActive()) {
            callback.setReturnValue(true);
        }
    }
}
