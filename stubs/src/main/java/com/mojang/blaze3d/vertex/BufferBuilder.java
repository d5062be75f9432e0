// Stand-in for Mojang's BufferBuilder: only what a render type's begin hands it.
package com.mojang.blaze3d.vertex;

public class BufferBuilder {
    private VertexFormat format;

    public void begin(VertexFormat format) {
        this.format = format;
    }
}
