// Stand-in for Mojang's VertexFormat: the names of its elements.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final List<String> elementNames;

    public VertexFormat(List<String> elementNames) {
        this.elementNames = List.copyOf(elementNames);
    }
}
