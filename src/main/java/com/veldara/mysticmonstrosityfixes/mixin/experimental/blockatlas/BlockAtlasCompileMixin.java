/*
 * Wraps every compile in Program with three BlockAtlasPages calls. beginCompile runs at entry with
 * the stage, name and preprocessor, rewriteProcessed gets the line list just before
 * glShaderSource, and endCompile runs at return. They run in that order within one compile, so any
 * state beginCompile records is in place while the lines are rewritten and can be dropped
 * afterwards.
 */
package com.veldara.mysticmonstrosityfixes.mixin.experimental.blockatlas;

import com.mojang.blaze3d.preprocessor.GlslPreprocessor;
import com.mojang.blaze3d.shaders.Program;
import com.veldara.mysticmonstrosityfixes.BlockAtlasPages;

import java.io.InputStream;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A shader program's compile: its preprocessed lines are patched before they go to GL. */
@Mixin(Program.class)
public class BlockAtlasCompileMixin {
    /**
     * HEAD runs before any of compileShader's own work, so beginCompile sees the arguments exactly
     * as they were passed.
     */
    @Inject(method = "compileShader", at = @At("HEAD"))
    private static void mysticmonstrosityfixes$beginCompile(Program.Type type, String name, InputStream stream,
                                                            String sourcePackName, GlslPreprocessor preprocessor,
                                                            CallbackInfoReturnable<Program> callback) {
        BlockAtlasPages.beginCompile(type, name, preprocessor);
    }

    /**
     * index = 1 picks the List argument of glShaderSource; the int shader id at index 0 is passed
     * through as it was.
     */
    @ModifyArg(
            method = "compileShader",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/platform/GlStateManager;glShaderSource(ILjava/util/List;)V"),
            index = 1
    )
    private static List<String> mysticmonstrosityfixes$pagedSource(List<String> processed) {
        return BlockAtlasPages.rewriteProcessed(processed);
    }

    /**
     * RETURN fires only on a normal return, so a compile that throws does not reach endCompile.
     */
    @Inject(method = "compileShader", at = @At("RETURN"))
    private static void mysticmonstrosityfixes$endCompile(Program.Type type, String name, InputStream stream,
                                                          String sourcePackName, GlslPreprocessor preprocessor,
                                                          CallbackInfoReturnable<Program> callback) {
        BlockAtlasPages.endCompile();
    }
}
