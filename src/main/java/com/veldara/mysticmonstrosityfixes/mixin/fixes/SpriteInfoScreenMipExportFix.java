/*
 * Patches the atlas viewer's sprite info screen in three places. The mip level passed to
 * exportSprite is clamped to the images in contents.f_243731_. Selecting a level at or below zero
 * calls AtlasMipLevels.onLevelZero, and both closing hooks report the screen to
 * AtlasMipLevels.onScreenClosed.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.veldara.mysticmonstrosityfixes.atlasviewer.AtlasMipLevels;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xfacthd.atlasviewer.client.screen.SpriteInfoScreen;

@Mixin(value = SpriteInfoScreen.class, remap = false)
public abstract class SpriteInfoScreenMipExportFix {
    @Shadow private SpriteContents contents;

    // Keeps the exported mip level within the sprite's available mip images.
    @ModifyVariable(method = "exportSprite(I)V", at = @At("HEAD"), argsOnly = true)
    private int mmf$clampMippedExport(int mipLevel) {
        // With no contents or an empty image array, export is forced to level 0.
        if (contents == null || contents.f_243731_.length == 0) {
            return 0;
        }
        // For example, with 4 images a request of 7 becomes 3 and a request of -2 becomes 0.
        return Math.max(0, Math.min(mipLevel, contents.f_243731_.length - 1));
    }

    @Inject(method = "selectMipLevel", at = @At("HEAD"))
    private void mmf$dropMipsOnZero(int level, CallbackInfo ci) {
        if (level <= 0) AtlasMipLevels.onLevelZero(this);
    }

    public void removed() { AtlasMipLevels.onScreenClosed(this); }
    public void m_7861_() { AtlasMipLevels.onScreenClosed(this); }
}
