// Stand-in recorder for LWJGL's GL at run time (the loader stand-in points GL calls here; there is no
// GL context): only the methods the code calls.
package standin.gl;


public final class GL {
    private static final GLCapabilities CAPABILITIES = new GLCapabilities();

    /**
     * Shared by all threads; LWJGL's throws when the thread has no current context.
     */
    public static GLCapabilities getCapabilities() {
        return CAPABILITIES;
    }
}
