// Stand-in recorder for LWJGL's GL43 at run time (the loader stand-in points GL43 calls here; there is no
// GL context): only the methods the code calls.
package standin.gl;


public final class GL43 {
    public static void glTextureView(int texture, int target, int original, int internalFormat, int minLevel,
            int levels, int minLayer, int layers) {
        GlCalls.record("glTextureView", texture, target, original, internalFormat, minLevel, levels, minLayer, layers);
    }
}
