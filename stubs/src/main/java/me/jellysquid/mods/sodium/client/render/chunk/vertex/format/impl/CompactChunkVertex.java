// Stand-in for Embeddium's compact chunk vertex format: 20 bytes a vertex, positions and texture
// coordinates as 16-bit fixed point, then the material bits and the section index as bytes.
package me.jellysquid.mods.sodium.client.render.chunk.vertex.format.impl;

import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;

import org.lwjgl.system.MemoryUtil;

public class CompactChunkVertex {
    public static final int STRIDE = 20;

    public ChunkVertexEncoder getEncoder() {
        return (ptr, material, vertex, section) -> {
            MemoryUtil.memPutShort(ptr, encodePosition(vertex.x));
            MemoryUtil.memPutShort(ptr + 2, encodePosition(vertex.y));
            MemoryUtil.memPutShort(ptr + 4, encodePosition(vertex.z));
            MemoryUtil.memPutInt(ptr + 6, vertex.color);
            MemoryUtil.memPutShort(ptr + 10, (short) encodeTexture(vertex.u));
            MemoryUtil.memPutShort(ptr + 12, (short) encodeTexture(vertex.v));
            MemoryUtil.memPutInt(ptr + 14, vertex.light);
            MemoryUtil.memPutByte(ptr + 18, (byte) material.bits());
            MemoryUtil.memPutByte(ptr + 19, (byte) section);
            return ptr + STRIDE;
        };
    }

    private static short encodePosition(float value) {
        // Embeddium adds an 8-block origin before the 2048 scale, so its 16 bits span -8 to 24
        // blocks; this has no shift.
        return (short) (value * 2048.0f);
    }

    /** A texture coordinate in [0, 1] as 16-bit fixed point (1/32768 steps). */
    private static int encodeTexture(float value) {
        return Math.round(value * 32768.0f) & 0xFFFF;
    }

    public static float decodeTexture(short raw) {
        return (raw & 0xFFFF) / 32768.0f;
    }
}
