/*
 * Follows each ShaderInstance through its life for BlockAtlasPages. The instance is noted when its
 * constructor finishes, each texture bind in apply passes through samplerId, bindSharedAtlas runs
 * after apply returns, and the instance is forgotten at the start of close. Every hook passes the
 * instance itself, so state can be kept per shader.
 */
package com.veldara.mysticmonstrosityfixes.mixin.experimental.blockatlas;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.veldara.mysticmonstrosityfixes.BlockAtlasPages;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShaderInstance.class)
public class BlockAtlasShaderMixin {
    @Inject(method = "<init>", at = @At("RETURN"))
    private void mysticmonstrosityfixes$noteProgram(ResourceProvider provider, ResourceLocation location,
                                                    VertexFormat format, CallbackInfo callback) {
        // RETURN means the constructor has finished before the program is noted; the cast through
        // Object is needed because the mixin class is not a ShaderInstance to the compiler.
        BlockAtlasPages.noteSharedProgram((ShaderInstance) (Object) this);
    }

    /** A patched shader's block atlas sampler gets the page array instead of the page 0 view. */
    @ModifyArg(
            method = "apply",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;bindTexture(I)V")
    )
    private int mysticmonstrosityfixes$samplerTexture(int texture) {
        // Each RenderSystem.bindTexture call inside apply passes through here, and the id this
        // returns is the one actually bound.
        return BlockAtlasPages.samplerId((ShaderInstance) (Object) this, texture);
    }

    @Inject(method = "apply", at = @At("RETURN"))
    private void mysticmonstrosityfixes$bindSharedPages(CallbackInfo callback) {
        // Runs after apply has bound all its samplers, so nothing apply binds afterwards can
        // overwrite a bind made here.
        BlockAtlasPages.bindSharedAtlas((ShaderInstance) (Object) this);
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void mysticmonstrosityfixes$forgetProgram(CallbackInfo callback) {
        // HEAD, so the instance is forgotten before close does any of its own work.
        BlockAtlasPages.forgetSharedProgram((ShaderInstance) (Object) this);
    }
}
