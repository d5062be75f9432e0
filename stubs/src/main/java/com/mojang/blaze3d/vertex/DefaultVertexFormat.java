// Stand-in for Mojang's DefaultVertexFormat: only the formats the mod names.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class DefaultVertexFormat {
    /** PARTICLE */
    public static final VertexFormat f_85813_ = new VertexFormat(List.of("Position", "UV0", "Color", "UV2"));
}
