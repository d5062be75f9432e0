/*
 * Replaces the single _bindTexture call in ShaderChunkRenderer.begin with
 * BlockAtlasPages.bindChunkTexture, which receives the same texture id.
 */
package com.veldara.mysticmonstrosityfixes.mixin.experimental.blockatlas;

import com.veldara.mysticmonstrosityfixes.BlockAtlasPages;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "me.jellysquid.mods.sodium.client.render.chunk.ShaderChunkRenderer", remap = false)
public class EmbeddiumChunkBindMixin {
    /** The chunk shader's block texture is bound as the page array. */
    @Redirect(
            method = "begin",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/platform/GlStateManager;_bindTexture(I)V"),
            remap = false
    )
    private void mysticmonstrosityfixes$bindPages(int texture) {
        // The original _bindTexture call no longer runs, so this call decides what is bound at
        // this point.
        BlockAtlasPages.bindChunkTexture(texture);
    }
}
