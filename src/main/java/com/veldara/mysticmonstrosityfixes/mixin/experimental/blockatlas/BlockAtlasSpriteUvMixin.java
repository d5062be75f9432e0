/*
 * Rewrites the horizontal texture coordinates that TextureAtlasSprite hands out, so callers of
 * getU0, getU1 and getU get values from BlockAtlasPages.pagedUv. Each hook lets vanilla compute
 * the coordinate first, then replaces the return value with pagedUv of the sprite and that value.
 */
package com.veldara.mysticmonstrosityfixes.mixin.experimental.blockatlas;

import com.veldara.mysticmonstrosityfixes.BlockAtlasPages;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TextureAtlasSprite.class)
public class BlockAtlasSpriteUvMixin {
    @Inject(method = "getU0", at = @At("RETURN"), cancellable = true)
    private void mysticmonstrosityfixes$pageU0(CallbackInfoReturnable<Float> callback) {
        callback.setReturnValue(BlockAtlasPages.pagedUv((TextureAtlasSprite) (Object) this, callback.getReturnValue()));
    }

    @Inject(method = "getU1", at = @At("RETURN"), cancellable = true)
    private void mysticmonstrosityfixes$pageU1(CallbackInfoReturnable<Float> callback) {
        callback.setReturnValue(BlockAtlasPages.pagedUv((TextureAtlasSprite) (Object) this, callback.getReturnValue()));
    }

    @Inject(method = "getU", at = @At("RETURN"), cancellable = true)
    private void mysticmonstrosityfixes$pageU(double x, CallbackInfoReturnable<Float> callback) {
        // The x argument is already folded into the vanilla result, so only that result and the
        // sprite reach pagedUv; V coordinates are left as vanilla computes them.
        callback.setReturnValue(BlockAtlasPages.pagedUv((TextureAtlasSprite) (Object) this, callback.getReturnValue()));
    }
}
