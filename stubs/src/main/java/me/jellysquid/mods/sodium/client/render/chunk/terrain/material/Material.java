// Stand-in for Embeddium's chunk material: the packed render pass and mip bits written per vertex.
package me.jellysquid.mods.sodium.client.render.chunk.terrain.material;

public class Material {
    public final int bits;

    public Material(int bits) {
        this.bits = bits;
    }

    public int bits() {
        return bits;
    }
}
