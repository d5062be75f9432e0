/*
 * Checks AtlasViewer's mip-level sliders against an atlas stitched with no mip levels: how far
 * each slider reaches, how extra levels are built when drawn and freed, and how sprite export
 * clamps the level. Each test builds an atlas through atlas() and stitch(), passes a screen to
 * minecraft.m_91152_, and reads that screen's slider by reflection. The texture work is checked
 * through the strings recorded in GlCalls.CALLS, which is shared state, so the second test clears
 * it before counting.
 */
package com.veldara.mysticmonstrosityfixes.atlasviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.ForgeHooksClient;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.gl.GlCalls;
import xfacthd.atlasviewer.client.screen.AtlasScreen;
import xfacthd.atlasviewer.client.screen.SpriteInfoScreen;
import xfacthd.atlasviewer.client.screen.widget.DiscreteSliderButton;

/** AtlasViewer's mip sliders and the extra mip levels behind them (mixin.fixes.atlasviewer_mip_levels). */
class AtlasViewerMipLevelsTest {
    /**
     * One location serves every atlas built here, so the atlas and the stitcher always agree on
     * it.
     */
    private static final ResourceLocation ATLAS = new ResourceLocation("minecraft", "textures/atlas/gui.png");
    private final Minecraft minecraft = new Minecraft();

    @BeforeEach
    void renderThread() {
        // Runs before every test so the uploads and draws below happen on the thread RenderSystem
        // knows as the render thread.
        RenderSystem.initRenderThread();
    }

    /** A 64x32 atlas without mip levels, holding a 16x16 and a 32x32 sprite. */
    private static TextureAtlas atlas() {
        TextureAtlas atlas = new TextureAtlas(ATLAS);
        atlas.upload(stitch());
        return atlas;
    }

    /**
     * The 0 passed to stitch is the mip level, which keeps the atlas without levels, and
     * Runnable::run does the work on the calling thread. Called again to re-upload an atlas, which
     * counts as one of the release triggers.
     */
    private static SpriteLoader.Preparations stitch() {
        return new SpriteLoader(ATLAS, 4096).stitch(List.of(sprite("small", 16), sprite("large", 32)), 0, Runnable::run);
    }

    /**
     * Each sprite is a blank square image with no animation, so only its size affects the mip
     * count.
     */
    private static SpriteContents sprite(String name, int size) {
        return new SpriteContents(new ResourceLocation("test", name), new FrameSize(size, size),
                new NativeImage(size, size, true), AnimationMetadataSection.EMPTY);
    }

    /**
     * AtlasScreen keeps its slider in the private field mipLevelSlider. Any other screen is
     * expected to hold it as the first entry of Screen.children, and the cast throws if it does
     * not.
     */
    private static DiscreteSliderButton slider(Screen screen) throws Exception {
        if (screen instanceof AtlasScreen) {
            var field = AtlasScreen.class.getDeclaredField("mipLevelSlider");
            field.setAccessible(true);
            return (DiscreteSliderButton) field.get(screen);
        }
        var children = Screen.class.getDeclaredField("children");
        children.setAccessible(true);
        return (DiscreteSliderButton) ((List<?>) children.get(screen)).get(0);
    }

    /**
     * A glTexImage2D call for a level with size 0 by 0 is what counts as freeing that level. For
     * example, released(5) counts the recorded "glTexImage2D 3553 5 0 0" calls.
     */
    private static long released(int level) {
        return GlCalls.CALLS.stream().filter(call -> call.equals("glTexImage2D 3553 " + level + " 0 0")).count();
    }

    @Test
    void slidersReachEachSpritesOnePixelLevel() throws Exception {
        TextureAtlas atlas = atlas();
        AtlasScreen atlasScreen = new AtlasScreen(List.of(atlas));
        minecraft.m_91152_(atlasScreen);
        // The 64x32 atlas halves to 2x1 at level 5, which is the last level with a whole pixel on
        // each side, so the slider stops at 5 steps.
        assertEquals(5, slider(atlasScreen).getMaxStep());
        assertTrue(slider(atlasScreen).f_93623_);

        SpriteInfoScreen spriteScreen = new SpriteInfoScreen(atlas, atlas.getSprite(new ResourceLocation("test", "small")));
        minecraft.m_91152_(spriteScreen);
        // The 16x16 sprite halves 16, 8, 4, 2, 1, so its one-pixel level is 4.
        assertEquals(4, slider(spriteScreen).getMaxStep());
        // Passing null closes the screen so the next test starts with none open.
        minecraft.m_91152_(null);
    }

    @Test
    void extraLevelsArePreparedOnDemandAndReleased() throws Exception {
        TextureAtlas atlas = atlas();
        TextureAtlas other = atlas();
        AtlasScreen screen = new AtlasScreen(List.of(atlas, other));
        minecraft.m_91152_(screen);
        // Clearing the log here keeps the calls made while opening the screen out of the counts.
        GlCalls.CALLS.clear();

        // Level 3 of an atlas with none: levels 1 to 5 are made and each sprite's images uploaded.
        slider(screen).setStep(3, true);
        // The asserts come after a draw, since the levels are built when the screen is drawn.
        ForgeHooksClient.drawScreen(screen, 0, 0, 0);
        // Level 1 is 64x32 halved to 32x16, and level 5 is 2x1. The large 32x32 sprite reaches 1x1
        // at level 5 and the small one reaches it at level 4, which explains the two sub-image
        // uploads below.
        assertTrue(GlCalls.CALLS.containsAll(List.of("glTexImage2D 3553 1 32 16", "glTexImage2D 3553 5 2 1")), GlCalls.CALLS.toString());
        assertTrue(GlCalls.CALLS.containsAll(List.of("glTexSubImage2D 3553 4 0 0 1 1", "glTexSubImage2D 3553 5 0 0 1 1")), GlCalls.CALLS.toString());
        assertEquals(0, released(5));

        // Back to level 0, another atlas picked, the screen closed, the atlas uploaded again: each frees them.
        slider(screen).setStep(0, true);
        // Dropping to level 0 frees the levels without any draw.
        assertEquals(1, released(5));
        // Each trigger below is preceded by a draw at level 2, so each one has levels to free and
        // raises the count by one.
        slider(screen).setStep(2, true);
        ForgeHooksClient.drawScreen(screen, 0, 0, 0);
        screen.selectAtlas(other);
        assertEquals(2, released(5));
        slider(screen).setStep(2, true);
        ForgeHooksClient.drawScreen(screen, 0, 0, 0);
        other.upload(stitch());
        assertEquals(3, released(5));
        // Drawing after the re-upload builds the levels again, so closing the screen has something
        // to free and brings the count to 4.
        ForgeHooksClient.drawScreen(screen, 0, 0, 0);
        minecraft.m_91152_(null);
        assertEquals(4, released(5));
    }

    @Test
    void exportClampsTheLevelToTheSpritesImages() throws Exception {
        TextureAtlas atlas = atlas();
        SpriteInfoScreen screen = new SpriteInfoScreen(atlas, atlas.getSprite(new ResourceLocation("test", "large")));
        minecraft.m_91152_(screen);
        Path file = Path.of("atlasviewer", "test_large_0.png");
        Files.deleteIfExists(file);
        // The sprite has only its level-0 image, so level 7 is clamped to 0, which is the suffix
        // the file name expects. The file is deleted first so that its presence proves this export
        // wrote it.
        screen.exportSprite(7);
        assertTrue(Files.isRegularFile(file));
        minecraft.m_91152_(null);
    }
}
