/*
 * When ShaderLoader.getShaderSource returns, the text it produced is passed with the shader's name
 * to BlockAtlasPages.rewriteSodiumShader, and the result replaces the return value.
 */
package com.veldara.mysticmonstrosityfixes.mixin.experimental.blockatlas;

import com.veldara.mysticmonstrosityfixes.BlockAtlasPages;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "me.jellysquid.mods.sodium.client.gl.shader.ShaderLoader", remap = false)
public class EmbeddiumShaderPageMixin {
    /** Each shader source Embeddium loads is rewritten to sample the page array. */
    @Inject(method = "getShaderSource", at = @At("RETURN"), cancellable = true, remap = false)
    private static void mysticmonstrosityfixes$pagedSource(ResourceLocation name, CallbackInfoReturnable<String> callback) {
        // cancellable = true is what allows setReturnValue at RETURN. Whatever the rewrite
        // returns, including unchanged text, is what callers receive.
        callback.setReturnValue(BlockAtlasPages.rewriteSodiumShader(name, callback.getReturnValue()));
    }
}
