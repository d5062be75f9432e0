// Stand-in recorder for LWJGL's GL30 at run time (the loader stand-in points GL30 calls here; there is no
// GL context): only the methods the code calls.
package standin.gl;


import java.util.concurrent.atomic.AtomicInteger;

public final class GL30 {
    private static final AtomicInteger NEXT_FRAMEBUFFER = new AtomicInteger(1);

    public static void glGenerateMipmap(int target) {
        GlCalls.record("glGenerateMipmap", target);
    }

    public static int glGenFramebuffers() {
        return NEXT_FRAMEBUFFER.getAndIncrement();
    }

    public static void glBindFramebuffer(int target, int framebuffer) {
        GlCalls.record("glBindFramebuffer", target, framebuffer);
        GlCalls.framebuffer = framebuffer;
    }

    public static void glFramebufferTextureLayer(int target, int attachment, int texture, int level, int layer) {
        GlCalls.record("glFramebufferTextureLayer", target, attachment, texture, level, layer);
    }

    public static void glDeleteFramebuffers(int framebuffer) {
        // The recorded binding is kept; GL reverts to framebuffer 0 when the bound one is deleted.
        GlCalls.record("glDeleteFramebuffers", framebuffer);
    }
}
