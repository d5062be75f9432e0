// Stand-in for Minecraft's TextureAtlas: only the members the mod calls (fields under their SRG names).
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    /** sprites */
    private List<SpriteContents> f_118263_ = List.of();
    /** animatedTextures */
    private List<TextureAtlasSprite.Ticker> f_118262_ = List.of();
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
        // Minecraft prepares the GL texture storage for this size and mip level during upload;
        // this stub allocates none.
        f_276067_ = preparations.f_243669_();
        f_276070_ = preparations.f_244632_();
        f_276072_ = preparations.f_244353_();
        m_118329_();
        f_118264_ = Map.copyOf(preparations.f_243807_());
        List<SpriteContents> contents = new ArrayList<>();
        List<TextureAtlasSprite.Ticker> tickers = new ArrayList<>();
        for (TextureAtlasSprite sprite : preparations.f_243807_().values()) {
            contents.add(sprite.m_245424_());
            sprite.m_118416_();
            TextureAtlasSprite.Ticker ticker = sprite.m_247406_();
            if (ticker != null) {
                tickers.add(ticker);
            }
        }
        f_118263_ = List.copyOf(contents);
        f_118262_ = List.copyOf(tickers);
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        // An unknown name gives null in this stub, unlike Minecraft, which falls back to the
        // missing-texture sprite.
        return f_118264_.get(name);
    }

    /** Forge's getTextureLocations: the names of the atlas's sprites. */
    public Set<ResourceLocation> getTextureLocations() {
        return f_118264_.keySet();
    }

    /** Steps each animated sprite. */
    public void cycleAnimationFrames() {
        for (TextureAtlasSprite.Ticker ticker : f_118262_) {
            ticker.tickAndUpload();
        }
    }

    /** Writes the sprite list (no GL here to read the pixels back). */
    public void dumpContents(ResourceLocation id, Path directory) throws IOException {
        List<String> lines = new ArrayList<>();
        for (TextureAtlasSprite sprite : f_118264_.values()) {
            lines.add(sprite.m_245424_().m_246162_() + "\tx=" + sprite.m_174743_() + "\ty=" + sprite.m_174744_());
        }
        Files.createDirectories(directory);
        Files.write(directory.resolve(id.m_179910_() + ".txt"), lines);
    }

    /** clearTextureData */
    public void m_118329_() {
        f_118263_.forEach(SpriteContents::close);
        f_118262_.forEach(TextureAtlasSprite.Ticker::close);
        f_118262_ = List.of();
        f_118263_ = List.of();
        f_118264_ = Map.of();
    }

    /** location */
    public ResourceLocation m_118330_() {
        return f_118265_;
    }
}
