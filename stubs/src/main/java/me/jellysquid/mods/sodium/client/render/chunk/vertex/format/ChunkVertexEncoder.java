// Stand-in for Embeddium's chunk vertex encoder: writes one vertex at ptr, returns the next address.
package me.jellysquid.mods.sodium.client.render.chunk.vertex.format;

import me.jellysquid.mods.sodium.client.render.chunk.terrain.material.Material;

public interface ChunkVertexEncoder {
    long write(long ptr, Material material, Vertex vertex, int sectionIndex);

    class Vertex {
        public float x;
        public float y;
        public float z;
        public int color;
        public float u;
        public float v;
        public int light;

        public static Vertex[] uninitializedQuad() {
            return new Vertex[] {new Vertex(), new Vertex(), new Vertex(), new Vertex()};
        }
    }
}
