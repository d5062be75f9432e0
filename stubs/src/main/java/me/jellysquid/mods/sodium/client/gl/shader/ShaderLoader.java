// Stand-in for Embeddium's shader loader: shader files come from assets/<namespace>/shaders/<path> on
// the class path and are parsed (imports, constants) before compiling.
package me.jellysquid.mods.sodium.client.gl.shader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.ResourceLocation;

public final class ShaderLoader {
    /** The shader's source ready to compile. */
    public static String loadShader(ResourceLocation name, ShaderConstants constants) {
        return ShaderParser.parseShader(getShaderSource(name), constants);
    }

    public static String getShaderSource(ResourceLocation name) {
        String path = "/assets/" + name.m_135827_() + "/shaders/" + name.m_135815_();
        try (InputStream in = ShaderLoader.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new RuntimeException("Shader not found: " + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new RuntimeException("Failed to read shader source for " + path, exception);
        }
    }
}
