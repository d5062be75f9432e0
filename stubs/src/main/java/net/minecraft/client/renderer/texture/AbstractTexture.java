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

    /** Sets the min and mag filters of this texture (recorded, as there is no GL). */
    public void setFilter(boolean blur, boolean mipmap) {
        // Unlike Minecraft, the blur and mipmap flags are not kept in fields.
        int min = blur ? (mipmap ? 9987 : 9729) : (mipmap ? 9986 : 9728);
        int mag = blur ? 9729 : 9728;
        com.mojang.blaze3d.platform.GlStateManager._bindTexture(m_117963_());
        com.mojang.blaze3d.platform.GlStateManager._texParameter(3553, 10241, min);
        com.mojang.blaze3d.platform.GlStateManager._texParameter(3553, 10240, mag);
    }

    /** setFilter */
    public void m_117960_(boolean blur, boolean mipmap) {
        setFilter(blur, mipmap);
    }

    /** releaseId: deletes the texture, as the game's does. */
    public void m_117964_() {
        if (f_117950_ != -1) {
            com.mojang.blaze3d.platform.GlStateManager._deleteTexture(f_117950_);
            f_117950_ = -1;
        }
    }

    @Override
    public void close() {
    }
}
