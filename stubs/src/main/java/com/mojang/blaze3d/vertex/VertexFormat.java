// Stand-in for Mojang's VertexFormat: only the type the mod names.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
}
