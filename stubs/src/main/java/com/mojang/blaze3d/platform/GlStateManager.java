// Stand-in for Mojang's GlStateManager: only the members the mod calls. As in the game it caches the
// texture bound on each unit and calls LWJGL's GL classes (recorded by the loader stand-in, no GL here).
package com.mojang.blaze3d.platform;

import java.util.List;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

/**
 * Unlike the game, whose texture and shader calls first assert they run on the render thread (or
 * during init), these methods make no thread check.
 */
public final class GlStateManager {
    private static final int[] TEXTURES = new int[12];
    private static int activeTexture;

    public static void _bindTexture(int texture) {
        if (texture != TEXTURES[activeTexture]) {
            TEXTURES[activeTexture] = texture;
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        }
    }

    public static void _activeTexture(int texture) {
        if (activeTexture != texture - GL13.GL_TEXTURE0) {
            activeTexture = texture - GL13.GL_TEXTURE0;
            GL13.glActiveTexture(texture);
        }
    }

    public static int _getActiveTexture() {
        return activeTexture + GL13.GL_TEXTURE0;
    }

    public static void _deleteTexture(int texture) {
        GL11.glDeleteTextures(texture);
        for (int unit = 0; unit < TEXTURES.length; unit++) {
            if (TEXTURES[unit] == texture) {
                TEXTURES[unit] = -1;
            }
        }
    }

    public static void _texParameter(int target, int name, int value) {
        GL11.glTexParameteri(target, name, value);
    }

    public static void _texParameter(int target, int name, float value) {
        GL11.glTexParameterf(target, name, value);
    }

    public static void _texSubImage2D(int target, int level, int x, int y, int width, int height, int format, int type,
            long pixels) {
        GL11.glTexSubImage2D(target, level, x, y, width, height, format, type, pixels);
    }

    public static int glCreateShader(int type) {
        return GL20.glCreateShader(type);
    }

    public static void glShaderSource(int shader, List<String> lines) {
        GL20.glShaderSource(shader, String.join("", lines));
    }

    public static void glCompileShader(int shader) {
        GL20.glCompileShader(shader);
    }

    public static int glCreateProgram() {
        return GL20.glCreateProgram();
    }

    public static void glDeleteProgram(int program) {
        GL20.glDeleteProgram(program);
    }

    public static void _glUseProgram(int program) {
        GL20.glUseProgram(program);
    }
}
