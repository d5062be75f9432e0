/*
 * Hooks the compact chunk vertex encoder lambda so that each vertex can carry a page. At the start
 * of the lambda, beginCompactVertex is called and the vertex's u is captured. Each memPutByte in
 * the lambda may then have its byte rewritten by materialBitsWithPage, and every coordinate
 * entering encodeTexture first passes through chunkLocalUv.
 */
package com.veldara.mysticmonstrosityfixes.mixin.experimental.blockatlas;

import com.veldara.mysticmonstrosityfixes.BlockAtlasPages;

import me.jellysquid.mods.sodium.client.render.chunk.terrain.material.Material;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;

import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "me.jellysquid.mods.sodium.client.render.chunk.vertex.format.impl.CompactChunkVertex", remap = false)
public class EmbeddiumCompactVertexPageMixin {
    @Inject(method = "lambda$getEncoder$0", at = @At("HEAD"), remap = false)
    private static void mysticmonstrosityfixes$capturePage(
            long ptr,
            Material material,
            ChunkVertexEncoder.Vertex vertex,
            int section,
            CallbackInfoReturnable<Long> callback
    ) {
        BlockAtlasPages.beginCompactVertex();
        BlockAtlasPages.captureUv(vertex.u);
    }

    @Redirect(
            method = "lambda$getEncoder$0",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/system/MemoryUtil;memPutByte(JB)V"),
            remap = false
    )
    private static void mysticmonstrosityfixes$stampPage(long address, byte value) {
        // The redirect catches every memPutByte in the lambda, and compactMaterialByte decides per
        // call whether this write is changed.
        if (BlockAtlasPages.compactMaterialByte()) {
            // The mask value & 0xFF widens the signed byte to 0 to 255 before the page bits are
            // merged, so byte -1 becomes 255; the int result is narrowed back to its low 8 bits.
            value = (byte) BlockAtlasPages.materialBitsWithPage(value & 0xFF);
        }
        MemoryUtil.memPutByte(address, value);
    }

    @ModifyVariable(method = "encodeTexture", at = @At("HEAD"), argsOnly = true, remap = false)
    private static float mysticmonstrosityfixes$localUv(float uv) {
        // This applies to every float that encodeTexture receives, whichever coordinate it is.
        return BlockAtlasPages.chunkLocalUv(uv);
    }
}
