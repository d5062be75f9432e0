// Stand-in for Minecraft's AbstractTexture: only the members the mod calls. Ids are handed out by a
// counter, as there is no GL here.
package net.minecraft.client.renderer.texture;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractTexture implements AutoCloseable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /** id */
    protected int f_117950_ = -1;

    /** getId */
    public int m_117963_() {
        if (f_117950_ == -1) {
            f_117950_ = NEXT_ID.getAndIncrement();
        }
        return f_117950_;
    }

    /** releaseId */
    public void m_117964_() {
        f_117950_ = -1;
    }

    @Override
    public void close() {
    }
}
