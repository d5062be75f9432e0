// Stand-in for Embeddium's block renderer: copies a baked quad's four corners (Minecraft's packed
// block vertex data, 8 ints a corner: x, y, z, color, u, v, light, normal) into chunk vertices.
package me.jellysquid.mods.sodium.client.render.chunk.compile.pipeline;

import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class BlockRenderer {
    public void writeGeometry(ChunkVertexEncoder.Vertex[] vertices, int[] quadData, TextureAtlasSprite sprite) {
        for (int corner = 0; corner < 4; corner++) {
            ChunkVertexEncoder.Vertex out = vertices[corner];
            int base = corner * 8;
            // Copies corners as stored; Embeddium adds the block origin and takes color and light
            // from lighting.
            out.x = Float.intBitsToFloat(quadData[base]);
            out.y = Float.intBitsToFloat(quadData[base + 1]);
            out.z = Float.intBitsToFloat(quadData[base + 2]);
            out.color = quadData[base + 3];
            out.u = Float.intBitsToFloat(quadData[base + 4]);
            out.v = Float.intBitsToFloat(quadData[base + 5]);
            out.light = quadData[base + 6];
        }
    }
}
