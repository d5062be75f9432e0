// Stand-in recorder for LWJGL's GL45 at run time (the loader stand-in points GL45 calls here; there is no
// GL context): only the methods the code calls.
package standin.gl;


public final class GL45 {
    public static void glTextureParameteri(int texture, int name, int value) {
        GlCalls.record("glTextureParameteri", texture, name, value);
    }
}
