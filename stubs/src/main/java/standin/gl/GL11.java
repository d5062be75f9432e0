// Stand-in recorder for LWJGL's GL11 at run time (the loader stand-in points GL11 calls here; there is no
// GL context): only the methods the code calls.
package standin.gl;

import java.nio.ByteBuffer;

public final class GL11 {
    private GL11() {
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
