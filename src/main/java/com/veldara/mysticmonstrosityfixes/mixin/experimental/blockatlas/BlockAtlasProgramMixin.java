/*
 * After ProgramManager.glUseProgram returns, the newly used program id goes to
 * BlockAtlasPages.bindSharedProgram, so every program switch for any shader passes through it;
 * bindSharedProgram decides whether anything happens for that id.
 */
package com.veldara.mysticmonstrosityfixes.mixin.experimental.blockatlas;

import com.mojang.blaze3d.shaders.ProgramManager;
import com.veldara.mysticmonstrosityfixes.BlockAtlasPages;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ProgramManager.class)
public class BlockAtlasProgramMixin {
    @Inject(method = "glUseProgram", at = @At("RETURN"))
    private static void mysticmonstrosityfixes$bindSharedPages(int program, CallbackInfo callback) {
        BlockAtlasPages.bindSharedProgram(program);
    }
}
