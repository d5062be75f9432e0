// Stand-in recorder for LWJGL's GL11 at run time (the loader stand-in points GL11 calls here; there is no
// GL context): only the methods the code calls.
package standin.gl;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public final class GL11 {
    /** Texture ids; apart from the ids AbstractTexture's stand-in hands out. */
    private static final AtomicInteger NEXT_TEXTURE = new AtomicInteger(1000);

    public static int glGenTextures() {
        int texture = NEXT_TEXTURE.getAndIncrement();
        GlCalls.record("glGenTextures", texture);
        return texture;
    }

    public static void glBindTexture(int target, int texture) {
        GlCalls.record("glBindTexture", target, texture);
        GlCalls.bind(target, texture);
    }

    public static void glDeleteTextures(int texture) {
        // The recorded binding keeps the deleted id, while GL reverts a binding to 0 when its
        // texture is deleted.
        GlCalls.record("glDeleteTextures", texture);
    }

    public static void glTexParameterf(int target, int name, float value) {
        GlCalls.record("glTexParameterf", target, name, (int) value);
    }

    /** Answers the queries the code makes from the recorded state (0 for others). */
    public static int glGetInteger(int name) {
        return GlCalls.get(name);
    }

    public static void glTexSubImage2D(int target, int level, int x, int y, int width, int height, int format, int type,
            long pixels) {
        GlCalls.record("glTexSubImage2D", target, level, x, y, width, height);
    }

    /**
     * Nothing is written at pixels, which GL's glReadPixels fills.
     */
    public static void glReadPixels(int x, int y, int width, int height, int format, int type, long pixels) {
        GlCalls.record("glReadPixels", x, y, width, height);
    }

    public static void glTexParameteri(int target, int name, int value) {
        GlCalls.record("glTexParameteri", target, name, value);
    }

    /** Records target, level, width and height. */
    public static void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border,
            int format, int type, ByteBuffer pixels) {
        GlCalls.record("glTexImage2D", target, level, width, height);
    }
}
