// Stand-in recorder for LWJGL's GL42 at run time (the loader stand-in points GL42 calls here; there is no
// GL context): only the methods the code calls.
package standin.gl;


public final class GL42 {
    public static void glTexStorage3D(int target, int levels, int internalFormat, int width, int height, int depth) {
        GlCalls.record("glTexStorage3D", target, levels, internalFormat, width, height, depth);
    }
}
