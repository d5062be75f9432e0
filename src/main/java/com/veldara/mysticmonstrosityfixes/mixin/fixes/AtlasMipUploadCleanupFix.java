/*
 * Calls AtlasMipLevels.onAtlasUpload with the atlas at the start of every TextureAtlas.upload,
 * before the new preparations are applied.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.veldara.mysticmonstrosityfixes.atlasviewer.AtlasMipLevels;

import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * An atlas uploaded again (resource reload) drops the extra mip levels generated for it.
 */
@Mixin(TextureAtlas.class)
public class AtlasMipUploadCleanupFix {
    @Inject(method = "upload", at = @At("HEAD"))
    private void mmf$dropGeneratedMips(SpriteLoader.Preparations preparations, CallbackInfo ci) {
        // HEAD means the atlas still holds its previous sprites and sizes while onAtlasUpload
        // runs.
        AtlasMipLevels.onAtlasUpload((TextureAtlas) (Object) this);
    }
}
