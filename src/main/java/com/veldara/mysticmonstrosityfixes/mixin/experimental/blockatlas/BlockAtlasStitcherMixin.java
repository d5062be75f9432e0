/*
 * Redirects the logger's isInfoEnabled check inside Stitcher.stitch so it reads false while
 * BlockAtlasPages is paging, which skips whatever info output that check guards. Otherwise the
 * real logger's answer is returned.
 */
package com.veldara.mysticmonstrosityfixes.mixin.experimental.blockatlas;

import com.veldara.mysticmonstrosityfixes.BlockAtlasPages;

import net.minecraft.client.renderer.texture.Stitcher;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Priority 500 is below the Mixin default of 1000, so this mixin is applied before
 * default-priority mixins on Stitcher.
 */
@Mixin(value = Stitcher.class, priority = 500)
public class BlockAtlasStitcherMixin {
    @Redirect(
            method = "stitch",
            at = @At(value = "INVOKE", target = "Lorg/slf4j/Logger;isInfoEnabled()Z", remap = false)
    )
    private boolean mysticmonstrosityfixes$quietPageOverflow(Logger logger) {
        if (BlockAtlasPages.isPaging()) {
            return false;
        }
        return logger.isInfoEnabled();
    }
}
