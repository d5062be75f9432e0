// Stand-in for Mojang's DefaultVertexFormat: only the formats the mod names.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /** PARTICLE */
    public static final VertexFormat f_85813_ = new VertexFormat();
}
