// Stand-in for Embeddium's shader constants: the #define names a shader is compiled with.
package me.jellysquid.mods.sodium.client.gl.shader;

import java.util.List;

public record ShaderConstants(List<String> defines) {
    public static ShaderConstants of(String... defines) {
        return new ShaderConstants(List.of(defines));
    }
}
