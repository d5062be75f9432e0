// Stand-in recorder for LWJGL's GL13 at run time (the loader stand-in points GL13 calls here; there is no
// GL context): only the methods the code calls.
package standin.gl;


public final class GL13 {
    public static void glActiveTexture(int texture) {
        GlCalls.record("glActiveTexture", texture);
        GlCalls.activeTexture(texture);
    }
}
