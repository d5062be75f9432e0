/*
 * Rewrites the u coordinate of every vertex that Embeddium's block renderer writes in
 * writeGeometry, passing the quad's sprite to BlockAtlasPages.uvOnPage. v and every other vertex
 * field are written as before.
 */
package com.veldara.mysticmonstrosityfixes.mixin.experimental.blockatlas;

import com.veldara.mysticmonstrosityfixes.BlockAtlasPages;

import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "me.jellysquid.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer", remap = false)
public class EmbeddiumBlockRendererPageMixin {
    /** Each corner's U keeps or takes the page of the quad's sprite. */
    @Redirect(
            method = "writeGeometry",
            at = @At(value = "FIELD",
                    target = "Lme/jellysquid/mods/sodium/client/render/chunk/vertex/format/ChunkVertexEncoder$Vertex;u:F",
                    opcode = Opcodes.PUTFIELD),
            remap = false
    )
    private void mysticmonstrosityfixes$uOnPage(ChunkVertexEncoder.Vertex vertex, float u,
                                                ChunkVertexEncoder.Vertex[] vertices, int[] quadData,
                                                TextureAtlasSprite sprite) {
        // The redirect replaces the PUTFIELD, so this is the only write of u. The trailing
        // parameters are captured from writeGeometry's own arguments, so their types and order
        // must match that method's signature.
        vertex.u = BlockAtlasPages.uvOnPage(sprite, u);
    }
}
