// Stand-in for Minecraft's TextureAtlasSprite: only the members the mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final SpriteContents contents;
    private final int x;
    private final int y;

    protected TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight,
            int x, int y) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.x = x;
        this.y = y;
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

    /** uploadFirstFrame: each mip level of the contents at this sprite's place. */
    public void m_118416_() {
        for (int level = 0; level < contents.f_243731_.length; level++) {
            contents.f_243731_[level].m_85003_(level, x >> level, y >> level, 0, 0, contents.m_246492_() >> level,
                    contents.m_245330_() >> level, contents.f_243731_.length > 1, false);
        }
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite{contents='" + contents + "', u0=" + x + ", v0=" + y + "}";
    }
}
