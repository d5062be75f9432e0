// Stand-in for Mojang's GlStateManager: only the members the mod calls. There is no GL here, so each
// call is recorded (e.g. "bindTexture 3553 7") and the little state the game caches is kept.
package com.mojang.blaze3d.platform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class GlStateManager {
    /** The recorded calls. */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final int[] TEXTURES = new int[32];
    private static int activeTexture;

    private GlStateManager() {
    }

    public static void _bindTexture(int texture) {
        if (texture != TEXTURES[activeTexture]) {
            TEXTURES[activeTexture] = texture;
            CALLS.add("bindTexture 3553 " + texture);
        }
    }

    public static void _activeTexture(int texture) {
        if (activeTexture != texture - 33984) {
            activeTexture = texture - 33984;
            CALLS.add("activeTexture " + texture);
        }
    }

    public static int _getActiveTexture() {
        return activeTexture + 33984;
    }

    public static void _deleteTexture(int texture) {
        CALLS.add("deleteTexture " + texture);
        for (int unit = 0; unit < TEXTURES.length; unit++) {
            if (TEXTURES[unit] == texture) {
                TEXTURES[unit] = -1;
            }
        }
    }

    public static void _texParameter(int target, int name, int value) {
        CALLS.add("texParameter " + target + " " + name + " " + value);
    }

    public static void _texParameter(int target, int name, float value) {
        CALLS.add("texParameter " + target + " " + name + " " + value);
    }

    public static void _texSubImage2D(int target, int level, int x, int y, int width, int height, int format, int type,
            long pixels) {
        CALLS.add("texSubImage2D " + target + " " + level + " " + x + " " + y + " " + width + " " + height);
    }

    public static int glCreateShader(int type) {
        return NEXT_ID.getAndIncrement();
    }

    /** Records the source as GL would get it: the lines joined. */
    public static void glShaderSource(int shader, List<String> lines) {
        CALLS.add("shaderSource " + shader + " " + String.join("", lines));
    }

    public static void glCompileShader(int shader) {
        CALLS.add("compileShader " + shader);
    }

    public static int glCreateProgram() {
        return NEXT_ID.getAndIncrement();
    }

    public static void glDeleteProgram(int program) {
        CALLS.add("deleteProgram " + program);
    }
}
