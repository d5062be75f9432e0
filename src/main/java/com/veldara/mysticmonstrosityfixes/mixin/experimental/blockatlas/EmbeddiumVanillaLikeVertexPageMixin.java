/*
 * Hooks the float texture encoder of the vanilla-like chunk vertex so a paged coordinate survives
 * encoding. The incoming value passes through chunkFloatUv, any Math.min call in the method is
 * replaced by keepPagedFloat, and the result is replaced by keepEncodedPage of the argument and
 * the encoded value.
 */
package com.veldara.mysticmonstrosityfixes.mixin.experimental.blockatlas;

import com.veldara.mysticmonstrosityfixes.BlockAtlasPages;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "me.jellysquid.mods.sodium.client.render.chunk.vertex.format.impl.VanillaLikeChunkVertex", remap = false)
public class EmbeddiumVanillaLikeVertexPageMixin {
    @ModifyVariable(method = "encodeTexture", at = @At("HEAD"), argsOnly = true, remap = false)
    private static float mysticmonstrosityfixes$keepPage(float uv) {
        return BlockAtlasPages.chunkFloatUv(uv);
    }

    /**
     * With require = 0 the mixin still applies if encodeTexture has no Math.min(float, float)
     * call, leaving only the other two hooks in effect.
     */
    @Redirect(
            method = "encodeTexture",
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;min(FF)F"),
            require = 0,
            remap = false
    )
    private static float mysticmonstrosityfixes$keepPagedU(float a, float b) {
        return BlockAtlasPages.keepPagedFloat(a, b);
    }

    @Inject(method = "encodeTexture", at = @At("RETURN"), cancellable = true, remap = false)
    private static void mysticmonstrosityfixes$restorePagedU(
            float uv,
            CallbackInfoReturnable<Float> callback
    ) {
        // Here uv is read from the argument slot at return, so it is the value that chunkFloatUv
        // produced at HEAD, not the caller's value.
        callback.setReturnValue(BlockAtlasPages.keepEncodedPage(uv, callback.getReturnValue()));
    }
}
