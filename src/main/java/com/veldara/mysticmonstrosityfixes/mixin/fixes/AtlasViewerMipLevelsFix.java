/*
 * Makes Atlas Viewer's atlas screen size its mip-level slider from what AtlasMipLevels computes
 * for the selected atlas, and keeps AtlasMipLevels told of the screen's actions. Selecting an
 * atlas resets the slider to step 0 with the new maximum. Choosing level 0 or below notifies it,
 * and applying a level first hands it the atlas size, mip level and sprites. Closing the screen
 * reports the viewer closed.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.veldara.mysticmonstrosityfixes.atlasviewer.AtlasMipLevels;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.texture.TextureAtlas;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xfacthd.atlasviewer.client.screen.AtlasScreen;
import xfacthd.atlasviewer.client.screen.SpriteInfoScreen;
import xfacthd.atlasviewer.client.screen.widget.DiscreteSliderButton;

@Mixin(value = AtlasScreen.class, remap = false)
public abstract class AtlasViewerMipLevelsFix {
    @Shadow private TextureAtlas currentAtlas;
    @Shadow private DiscreteSliderButton mipLevelSlider;
    @Shadow private int currentMipLevel;

    @Inject(method = "selectAtlas", at = @At("RETURN"))
    private void mmf$extendMipSlider(CallbackInfo ci) {
        TextureAtlas atlas = currentAtlas;
        // With no atlas or no slider yet there is nothing to resize.
        if (atlas == null || mipLevelSlider == null) {
            return;
        }
        AtlasTextureMipAccess access = (AtlasTextureMipAccess) atlas;
        // The limit comes from the atlas's sprites and its own mip level, both read through
        // AtlasTextureMipAccess.
        int max = AtlasMipLevels.atlasMipLimit(access.mmf$texturesByName().values(), access.mmf$mipLevel());
        // The current level is reset to 0 before the range changes, so the selection stays inside
        // the new range even when max is 0.
        currentMipLevel = 0;
        mipLevelSlider.setMaxStep(max);
        mipLevelSlider.setStep(0, true);
        ((AbstractWidget) (Object) mipLevelSlider).f_93623_ = max > 0;
        AtlasMipLevels.onAtlasSelected(this, atlas);
    }

    @Inject(method = "selectMipLevel", at = @At("HEAD"))
    private void mmf$dropMipsOnZero(int level, CallbackInfo ci) {
        if (level <= 0) {
            // Any level of 0 or below, negatives included, is reported as level zero.
            AtlasMipLevels.onLevelZero(this);
        }
    }

    @Inject(method = "setAtlasMipLevel", at = @At("HEAD"))
    private static void mmf$prepareMips(TextureAtlas atlas, int level, CallbackInfo ci) {
        if (atlas == null) {
            return;
        }
        AtlasTextureMipAccess access = (AtlasTextureMipAccess) atlas;
        // This value is passed on, with a flag that is true only when it is an AtlasScreen or
        // SpriteInfoScreen.
        Object screen = Minecraft.m_91087_().f_91080_;
        AtlasMipLevels.prepare(atlas, level, access.mmf$width(), access.mmf$height(), access.mmf$mipLevel(),
                screen instanceof AtlasScreen || screen instanceof SpriteInfoScreen, screen,
                access.mmf$texturesByName());
    }

    /**
     * This method and m_7861_ both report the viewer closed, so either name the screen is closed
     * through reaches AtlasMipLevels.
     */
    public void removed() {
        AtlasMipLevels.onViewerClosed();
    }

    public void m_7861_() {
        AtlasMipLevels.onViewerClosed();
    }
}
