// Stand-in for AtlasViewer's atlas screen: shows one atlas at a chosen mip level (the slider reaches the
// atlas's own mip levels).
package xfacthd.atlasviewer.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureAtlas;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

import xfacthd.atlasviewer.client.mixin.AccessorTextureAtlas;
import xfacthd.atlasviewer.client.screen.widget.DiscreteSliderButton;

public class AtlasScreen extends Screen {
    private final List<TextureAtlas> atlases;
    private TextureAtlas currentAtlas;
    private DiscreteSliderButton mipLevelSlider;
    private int currentMipLevel;

    public AtlasScreen(List<TextureAtlas> atlases) {
        this.atlases = atlases;
    }

    @Override
    protected void m_7856_() {
        mipLevelSlider = m_142416_(new DiscreteSliderButton(0, this::selectMipLevel));
        selectAtlas(currentAtlas != null ? currentAtlas : atlases.get(0));
    }

    /** Picked from the atlas list. */
    public void selectAtlas(TextureAtlas atlas) {
        currentAtlas = atlas;
        currentMipLevel = 0;
        int max = ((AccessorTextureAtlas) atlas).getMipLevel();
        mipLevelSlider.setMaxStep(max);
        mipLevelSlider.setStep(0, false);
        mipLevelSlider.f_93623_ = max > 0;
    }

    private void selectMipLevel(int level) {
        currentMipLevel = level;
    }

    @Override
    public void render(int mouseX, int mouseY, float partialTick) {
        setAtlasMipLevel(currentAtlas, currentMipLevel);
        // The atlas is drawn here.
        setAtlasMipLevel(currentAtlas, 0);
    }

    /** Makes the atlas texture sample from the given level up. */
    public static void setAtlasMipLevel(TextureAtlas atlas, int level) {
        RenderSystem.bindTexture(atlas.m_117963_());
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, level);
    }
}
