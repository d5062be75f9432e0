/*
 * Hooks AbstractTexture so the block atlas's page array follows the texture's filter settings and
 * its release. After setFilter returns, the same blur and mipmap flags go to BlockAtlasPages with
 * f_117950_. Before m_117964_ runs, a block-atlas instance whose array BlockAtlasPages releases
 * skips the vanilla body.
 */
package com.veldara.mysticmonstrosityfixes.mixin.experimental.blockatlas;

import com.veldara.mysticmonstrosityfixes.BlockAtlasPages;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractTexture.class)
public abstract class BlockAtlasFilterMixin {
    @Shadow
    protected int f_117950_;

    @Inject(method = "setFilter", at = @At("RETURN"))
    private void mysticmonstrosityfixes$arrayFilter(boolean blur, boolean mipmap, CallbackInfo callback) {
        // This runs for every AbstractTexture with no check here, so any test for the atlas
        // happens inside filterArrayIfAtlas.
        BlockAtlasPages.filterArrayIfAtlas(this.f_117950_, blur, mipmap);
    }

    /** Releasing the block atlas drops the paging state and the page array. */
    @Inject(method = "m_117964_", at = @At("HEAD"), cancellable = true)
    private void mysticmonstrosityfixes$releaseArray(CallbackInfo callback) {
        if ((Object) this instanceof TextureAtlas atlas && BlockAtlasPages.isBlockAtlas(atlas.m_118330_())
                && BlockAtlasPages.releaseArray(this.f_117950_)) {
            // Storing -1 and cancelling keeps the vanilla body from acting on the id that was just
            // released; if releaseArray returns false, the vanilla method runs unchanged.
            this.f_117950_ = -1;
            callback.cancel();
        }
    }
}
