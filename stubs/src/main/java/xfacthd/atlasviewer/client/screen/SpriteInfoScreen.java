// Stand-in for AtlasViewer's sprite screen: one sprite at a chosen mip level (the slider reaches the
// sprite's own mip images), which can be exported as a PNG.
package xfacthd.atlasviewer.client.screen;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import xfacthd.atlasviewer.client.screen.widget.DiscreteSliderButton;

public class SpriteInfoScreen extends Screen {
    private final TextureAtlas atlas;
    private final TextureAtlasSprite sprite;
    private final SpriteContents contents;
    private int currentMipLevel;

    public SpriteInfoScreen(TextureAtlas atlas, TextureAtlasSprite sprite) {
        this.atlas = atlas;
        this.sprite = sprite;
        this.contents = sprite.m_245424_();
    }

    @Override
    protected void m_7856_() {
        currentMipLevel = 0;
        DiscreteSliderButton slider = m_142416_(new DiscreteSliderButton(contents.f_243731_.length - 1, this::selectMipLevel));
        slider.f_93623_ = slider.getMaxStep() > 0;
    }

    private void selectMipLevel(int level) {
        currentMipLevel = level;
    }

    @Override
    public void render(int mouseX, int mouseY, float partialTick) {
        AtlasScreen.setAtlasMipLevel(atlas, currentMipLevel);
        // The sprite is drawn here.
        AtlasScreen.setAtlasMipLevel(atlas, 0);
    }

    /** Writes the sprite's image of that mip level to atlasviewer/<namespace>_<path>_<level>.png. */
    public void exportSprite(int mipLevel) {
        Path file = Path.of("atlasviewer", contents.m_246162_().toString().replace(':', '_').replace('/', '_') + "_" + mipLevel + ".png");
        try {
            Files.createDirectories(file.getParent());
            contents.f_243731_[mipLevel].m_85056_(file);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
