/*
 * Takes over SpriteLoader.stitch for the block atlas and returns the Preparations built by
 * BlockAtlasPages.stitch instead of the vanilla layout. Other atlases fall through to the vanilla
 * stitch. So does the block atlas while a shader pack is active, after skipPagingForShaderPack is
 * called.
 */
package com.veldara.mysticmonstrosityfixes.mixin.experimental.blockatlas;

import com.veldara.mysticmonstrosityfixes.BlockAtlasPages;

import java.util.List;
import java.util.concurrent.Executor;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SpriteLoader.class)
public class BlockAtlasStitchMixin {
    @Shadow
    @Final
    private ResourceLocation f_244500_;

    @Shadow
    @Final
    private int f_243676_;

    @Inject(method = "stitch", at = @At("HEAD"), cancellable = true)
    private void mysticmonstrosityfixes$pageBlockAtlas(
            List<SpriteContents> sprites,
            int mipLevel,
            Executor executor,
            CallbackInfoReturnable<SpriteLoader.Preparations> callback
    ) {
        // The loader's ResourceLocation f_244500_ is tested; any other location returns early and
        // the vanilla stitch runs untouched.
        if (!BlockAtlasPages.isBlockAtlas(this.f_244500_)) {
            return;
        }

        // With a shader pack active, fall back to the normal single-page stitch.
        if (BlockAtlasPages.shaderPackActive()) {
            BlockAtlasPages.skipPagingForShaderPack();
            return;
        }

        // Setting a return value at HEAD cancels the vanilla body. f_243676_ is passed along with
        // the location, the sprites, the mip level and the executor.
        callback.setReturnValue(BlockAtlasPages.stitch(this.f_244500_, this.f_243676_, sprites, mipLevel, executor));
    }
}
