// Stand-in for Minecraft's TextureAtlasSprite: only the members the mod calls (the U getters under
// both their Mojang names, which the mod's mixins select, and their SRG names, which code calls).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final SpriteContents contents;
    private final int x;
    private final int y;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    protected TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight,
            int x, int y) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.x = x;
        this.y = y;
        this.u0 = (float) x / (float) atlasWidth;
        this.u1 = (float) (x + contents.m_246492_()) / (float) atlasWidth;
        this.v0 = (float) y / (float) atlasHeight;
        this.v1 = (float) (y + contents.m_245330_()) / (float) atlasHeight;
    }

    /** atlasLocation */
    public ResourceLocation m_247685_() {
        return atlasLocation;
    }

    /** contents */
    public SpriteContents m_245424_() {
        return contents;
    }

    /** getX */
    public int m_174743_() {
        return x;
    }

    /** getY */
    public int m_174744_() {
        return y;
    }

    public float getU0() {
        return u0;
    }

    /** getU0 */
    public float m_118409_() {
        return getU0();
    }

    public float getU1() {
        return u1;
    }

    /** getU1 */
    public float m_118410_() {
        return getU1();
    }

    /** The U at offset (0 to 16) across the sprite. */
    public float getU(double offset) {
        float width = u1 - u0;
        return u0 + width * (float) offset / 16.0F;
    }

    /** getV0 */
    public float m_118411_() {
        return v0;
    }

    /** getV1 */
    public float m_118412_() {
        return v1;
    }

    /** createTicker: null for a sprite without animation. */
    public Ticker m_247406_() {
        return contents.createTicker(x, y);
    }

    /** uploadFirstFrame: each mip level of the contents at this sprite's place. */
    public void m_118416_() {
        for (int level = 0; level < contents.f_243731_.length; level++) {
            contents.f_243731_[level].m_85003_(level, x >> level, y >> level, 0, 0, contents.m_246492_() >> level,
                    contents.m_245330_() >> level, contents.f_243731_.length > 1, false);
        }
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite{contents='" + contents + "', u0=" + u0 + ", u1=" + u1 + ", v0=" + v0 + ", v1=" + v1 + "}";
    }

    /** An animated sprite's frame stepper. */
    public interface Ticker extends AutoCloseable {
        void tickAndUpload();

        /** tickAndUpload */
        default void m_245385_() {
            tickAndUpload();
        }

        @Override
        default void close() {
        }
    }
}
