// Stand-in recorder for LWJGL's GL12 at run time (the loader stand-in points GL12 calls here; there is no
// GL context): only the methods the code calls.
package standin.gl;


import java.nio.ByteBuffer;

public final class GL12 {
    /** Records target, level, x, y, layer, width, height and depth. */
    public static void glTexSubImage3D(int target, int level, int x, int y, int z, int width, int height, int depth,
            int format, int type, long pixels) {
        GlCalls.record("glTexSubImage3D", target, level, x, y, z, width, height, depth);
    }

    public static void glTexSubImage3D(int target, int level, int x, int y, int z, int width, int height, int depth,
            int format, int type, ByteBuffer pixels) {
        GlCalls.record("glTexSubImage3D", target, level, x, y, z, width, height, depth);
    }
}
