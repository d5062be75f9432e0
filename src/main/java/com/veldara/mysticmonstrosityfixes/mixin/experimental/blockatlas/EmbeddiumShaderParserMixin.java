/*
 * Runs a second rewrite when ShaderParser.parseShader returns, working on the final text rather
 * than a single loaded file. Only the parsed string is passed; the original source and the
 * constants are not.
 */
package com.veldara.mysticmonstrosityfixes.mixin.experimental.blockatlas;

import com.veldara.mysticmonstrosityfixes.BlockAtlasPages;

import me.jellysquid.mods.sodium.client.gl.shader.ShaderConstants;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "me.jellysquid.mods.sodium.client.gl.shader.ShaderParser", remap = false)
public class EmbeddiumShaderParserMixin {
    /** The parsed source, with its imports in place, is rewritten too. */
    @Inject(method = "parseShader", at = @At("RETURN"), cancellable = true, remap = false)
    private static void mysticmonstrosityfixes$pagedParsed(String source, ShaderConstants constants,
                                                           CallbackInfoReturnable<String> callback) {
        // The parsed result is swapped for the rewritten text; without cancellable = true this
        // setReturnValue call would be refused.
        callback.setReturnValue(BlockAtlasPages.rewriteParsedSodiumShader(callback.getReturnValue()));
    }
}
