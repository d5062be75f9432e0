/*
 * Hooks three GlStateManager entry points. Every texture bind is reported to BlockAtlasPages and
 * then carried out by it, in place of the direct GL11 call. Both _texParameter overloads have
 * their target argument replaced by whatever parameterTarget returns before their body runs.
 */
package com.veldara.mysticmonstrosityfixes.mixin.experimental.blockatlas;

import com.mojang.blaze3d.platform.GlStateManager;
import com.veldara.mysticmonstrosityfixes.BlockAtlasPages;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(GlStateManager.class)
public class BlockAtlasGlStateMixin {
    /** The game's direct texture bind goes through the page hooks, which send the array to GL_TEXTURE_2D_ARRAY. */
    @Redirect(
            method = "_bindTexture",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glBindTexture(II)V", remap = false)
    )
    private static void mysticmonstrosityfixes$bindPages(int target, int texture) {
        // noteGlBind runs before bindTexture. Because the GL11.glBindTexture call is replaced,
        // bindTexture is now the only place this bind can happen.
        BlockAtlasPages.noteGlBind(texture);
        BlockAtlasPages.bindTexture(target, texture);
    }

    /**
     * argsOnly with ordinal = 0 selects the first int parameter, the target; the parameter name
     * and value keep what the caller passed.
     */
    @ModifyVariable(method = "_texParameter(III)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private static int mysticmonstrosityfixes$arrayParameter(int target) {
        return BlockAtlasPages.parameterTarget(target);
    }

    /**
     * The float overload needs its own hook, because one on (III)V alone would miss calls that
     * pass a float value.
     */
    @ModifyVariable(method = "_texParameter(IIF)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private static int mysticmonstrosityfixes$arrayParameterFloat(int target) {
        return BlockAtlasPages.parameterTarget(target);
    }
}
