/*
 * Reroutes the single texSubImage2D call inside NativeImage._upload into one layer of a 2D texture
 * array while BlockAtlasPages reports an upload layer. A negative layer means no layered upload is
 * in progress, and the call goes through unchanged with its original arguments.
 */
package com.veldara.mysticmonstrosityfixes.mixin.experimental.blockatlas;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.veldara.mysticmonstrosityfixes.BlockAtlasPages;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(NativeImage.class)
public class BlockAtlasNativeImageMixin {
    @Redirect(
            method = "_upload",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/platform/GlStateManager;_texSubImage2D(IIIIIIIIJ)V")
    )
    private void mysticmonstrosityfixes$uploadLayer(int target, int level, int x, int y, int width, int height,
                                                    int format, int type, long pixels) {
        int layer = BlockAtlasPages.uploadLayer();
        if (layer < 0) {
            GlStateManager._texSubImage2D(target, level, x, y, width, height, format, type, pixels);
            return;
        }

        // An array id of 0 leaves the current GL_TEXTURE_2D_ARRAY binding alone, so the array must
        // already be bound for the write below to land in it.
        int array = BlockAtlasPages.arrayId();
        if (array != 0) {
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, array);
        }
        // The 2D target argument is dropped, and level, x, y, size, format, type and the pixel
        // pointer carry over. The z offset is the layer and the depth is 1, so exactly one slice
        // is written: layer 2 writes slice 2 only.
        GL12.glTexSubImage3D(
                GL30.GL_TEXTURE_2D_ARRAY,
                level,
                x,
                y,
                layer,
                width,
                height,
                1,
                format,
                type,
                pixels
        );
    }
}
