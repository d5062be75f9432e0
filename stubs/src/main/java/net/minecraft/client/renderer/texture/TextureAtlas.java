// Stand-in for Minecraft's TextureAtlas: only the members the mod calls (fields under their SRG names).
package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    /** sprites */
    private List<SpriteContents> f_118263_ = List.of();
    /** texturesByName */
    private Map<ResourceLocation, TextureAtlasSprite> f_118264_ = Map.of();
    /** location */
    private final ResourceLocation f_118265_;
    /** width */
    private int f_276067_;
    /** height */
    private int f_276070_;
    /** mipLevel */
    private int f_276072_;

    public TextureAtlas(ResourceLocation location) {
        this.f_118265_ = location;
    }

    /** Takes a stitched atlas: its size, mip level and sprites, then uploads each sprite. */
    public void upload(SpriteLoader.Preparations preparations) {
        m_117963_();
        f_276067_ = preparations.f_243669_();
        f_276070_ = preparations.f_244632_();
        f_276072_ = preparations.f_244353_();
        m_118329_();
        f_118264_ = Map.copyOf(preparations.f_243807_());
        List<SpriteContents> contents = new ArrayList<>();
        for (TextureAtlasSprite sprite : preparations.f_243807_().values()) {
            contents.add(sprite.m_245424_());
            sprite.m_118416_();
        }
        f_118263_ = List.copyOf(contents);
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return f_118264_.get(name);
    }

    /** clearTextureData */
    public void m_118329_() {
        f_118263_.forEach(SpriteContents::close);
        f_118263_ = List.of();
        f_118264_ = Map.of();
    }

    /** location */
    public ResourceLocation m_118330_() {
        return f_118265_;
    }
}
