// Stand-in for Mojang's Program: one compiled vertex or fragment shader. The source goes through the
// preprocessor to GL (recorded by the loader stand-in, no GL here).
package com.mojang.blaze3d.shaders;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.preprocessor.GlslPreprocessor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Program {
    private final int id;

    protected Program(int id) {
        this.id = id;
    }

    public static Program compileShader(Type type, String name, InputStream stream, String sourcePackName,
            GlslPreprocessor preprocessor) throws IOException {
        String source = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        int id = GlStateManager.glCreateShader(type.getGlType());
        GlStateManager.glShaderSource(id, preprocessor.m_166461_(source));
        // The game then checks the compile status and throws an IOException carrying the shader
        // log on failure; this stub never checks.
        GlStateManager.glCompileShader(id);
        return new Program(id);
    }

    public int getId() {
        return id;
    }

    public enum Type {
        VERTEX(".vsh", 35633),
        FRAGMENT(".fsh", 35632);

        private final String extension;
        private final int glType;

        Type(String extension, int glType) {
            this.extension = extension;
            this.glType = glType;
        }

        public String getExtension() {
            return extension;
        }

        public int getGlType() {
            return glType;
        }
    }
}
