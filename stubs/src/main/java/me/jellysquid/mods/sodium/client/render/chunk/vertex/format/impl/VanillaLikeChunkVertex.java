// Stand-in for Embeddium's vanilla-like chunk vertex format: 28 bytes a vertex, positions and texture
// coordinates as floats (each coordinate kept inside the atlas), then color and light.
package me.jellysquid.mods.sodium.client.render.chunk.vertex.format.impl;

import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;

import org.lwjgl.system.MemoryUtil;

public class VanillaLikeChunkVertex {
    public static final int STRIDE = 28;

    public ChunkVertexEncoder getEncoder() {
        return (ptr, material, vertex, section) -> {
            MemoryUtil.memPutFloat(ptr, vertex.x);
            MemoryUtil.memPutFloat(ptr + 4, vertex.y);
            MemoryUtil.memPutFloat(ptr + 8, vertex.z);
            MemoryUtil.memPutInt(ptr + 12, vertex.color);
            MemoryUtil.memPutFloat(ptr + 16, encodeTexture(vertex.u));
            MemoryUtil.memPutFloat(ptr + 20, encodeTexture(vertex.v));
            MemoryUtil.memPutInt(ptr + 24, vertex.light);
            return ptr + STRIDE;
        };
    }

    private static float encodeTexture(float uv) {
        return Math.min(uv, 1.0f);
    }
}
