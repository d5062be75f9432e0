/*
 * Runs the paged block atlas through the game's own classes: SpriteLoader stitches with a small
 * maximum size, TextureAtlas uploads, ticks and releases, and BlockAtlasPages answers a sprite's
 * page, the array's id and upload state. GlCalls.CALLS records each GL call as its name followed
 * by integer arguments, so tests clear it, run one step and compare the calls. The sprite, sprites
 * and stitch helpers are shared with the other atlas tests.
 */
package com.veldara.mysticmonstrosityfixes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.ReportedException;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.Stitcher;
import net.minecraft.client.renderer.texture.StitcherException;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraftforge.common.ForgeConfig;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.gl.GlCalls;

/** The paged block atlas through the running mod: stitch, cache, upload, lookups, U pages, log, sprite finders, Iris. */
class BlockAtlasPagesTest {
    /** Fresh pixels each run, so no stitch meets a page cache left by an earlier run by chance. */
    static final int RUN = new Random().nextInt();

    static SpriteContents sprite(String name, int width, int height) {
        NativeImage image = new NativeImage(width, height, true);
        // Only texel (0,0) is written, so within a run every sprite has the same pixels and they
        // differ only by name and size.
        image.m_84988_(0, 0, RUN);
        return new SpriteContents(new ResourceLocation("test", name), new FrameSize(width, height), image,
                AnimationMetadataSection.EMPTY);
    }

    static List<SpriteContents> sprites(String prefix, int count) {
        List<SpriteContents> sprites = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            sprites.add(sprite(prefix + i, 16, 16));
        }
        return sprites;
    }

    /** The block atlas stitched as the game does: SpriteLoader.stitch, with the GPU's maximum texture size. */
    static SpriteLoader.Preparations stitch(int maxSize, List<SpriteContents> sprites, int mip) {
        // Runnable::run keeps the stitch on this thread, so the preparations are complete when
        // this returns.
        return new SpriteLoader(InventoryMenu.f_39692_, maxSize).stitch(sprites, mip, Runnable::run);
    }

    static TextureAtlasSprite on(SpriteLoader.Preparations preparations, String name) {
        return preparations.f_243807_().get(new ResourceLocation("test", name));
    }

    static long calls(String prefix) {
        return GlCalls.CALLS.stream().filter(call -> call.startsWith(prefix)).count();
    }

    @Test
    void fiveSpritesGoOntoTwoSmallPagesAndASpriteTooLargeForAnyPageCrashes() {
        // A 32x32 page holds four 16x16 sprites, so the fifth spills onto page 1.
        SpriteLoader.Preparations preparations = stitch(32, sprites("stitch", 5), 0);

        // The reported size stays 32, the page size given, though five sprites need two pages.
        assertEquals(32, preparations.f_243669_());
        int[] perPage = new int[2];
        preparations.f_243807_().values().forEach(sprite -> perPage[BlockAtlasPages.pageOf(sprite)]++);
        assertEquals(4, perPage[0]);
        assertEquals(1, perPage[1]);

        // A 64x64 sprite fits on no 32x32 page, so the stitch fails with a crash report naming the
        // sprite and the page size.
        ReportedException crash = assertThrows(ReportedException.class,
                () -> stitch(32, List.of(sprite("huge", 64, 64)), 0));
        assertTrue(crash.m_134761_().m_127519_().contains("Sprites: test:huge[64x64]"), crash.m_134761_().m_127519_());
        assertTrue(crash.m_134761_().m_127519_().contains("Page Size: 32"));
    }

    @Test
    void mipLevelDropsForASmallSpriteOnlyWhenForgeAllowsIt() {
        try {
            // Mip level 4 is asked for; a 4x4 sprite supports only two halvings (4, 2, 1), so the
            // level drops to 2 only when Forge allows lowering and stays 4 otherwise.
            ForgeConfig.CLIENT.setAllowMipmapLowering(false);
            assertEquals(4, stitch(64, List.of(sprite("mipA", 16, 16), sprite("mipSmall", 4, 4)), 4).f_244353_());
            ForgeConfig.CLIENT.setAllowMipmapLowering(true);
            assertEquals(2, stitch(64, List.of(sprite("mipB", 16, 16), sprite("mipSmall", 4, 4)), 4).f_244353_());
        } finally {
            // Leaves mipmap lowering off for the tests that follow.
            ForgeConfig.CLIENT.setAllowMipmapLowering(false);
        }
    }

    @Test
    void aSecondStartUploadsTheCachedPagesAndAChangedSpriteMissesAndRewritesThem() throws Exception {
        List<SpriteContents> sprites = sprites("cache", 5);
        // The first stitch writes the page cache under the game directory: a layout file plus one
        // raw page file each, page 1 checked here.
        stitch(32, sprites, 0);
        Path layout = FMLPaths.GAMEDIR.get().resolve("mysticmonstrosityfixes_cache/atlas/blocks.layout");
        assertTrue(Files.isRegularFile(FMLPaths.GAMEDIR.get().resolve("mysticmonstrosityfixes_cache/atlas/blocks-page-1.rgba")));
        byte[] saved = Files.readAllBytes(layout);

        GlCalls.CALLS.clear();
        // The same sprites stitched again find the cache, so upload sends whole 32x32 pages from
        // the files.
        new TextureAtlas(InventoryMenu.f_39692_).upload(stitch(32, sprites, 0));
        // Whole pages from the files, no sprite uploaded on its own.
        assertEquals(2, calls("glTexSubImage3D 35866 0 0 0 "));
        assertTrue(GlCalls.CALLS.contains("glTexSubImage3D 35866 0 0 0 1 32 32 1"), GlCalls.CALLS.toString());
        assertEquals(0, GlCalls.CALLS.stream().filter(call -> call.endsWith(" 16 16 1")).count());

        // ~RUN always differs from RUN, so one changed texel in sprite 2 makes the cached pages
        // stale.
        sprites.get(2).getOriginalImage().m_84988_(1, 1, ~RUN);
        GlCalls.CALLS.clear();
        new TextureAtlas(InventoryMenu.f_39692_).upload(stitch(32, sprites, 0));
        // On the miss all five sprites upload one by one again and the layout file is written
        // anew.
        assertEquals(5, GlCalls.CALLS.stream().filter(call -> call.startsWith("glTexSubImage3D") && call.endsWith(" 16 16 1")).count());
        assertFalse(java.util.Arrays.equals(saved, Files.readAllBytes(layout)));
    }

    /** A sprite with an animation: each tick uploads its frame again, where the sprite sits. */
    static final class AnimatedContents extends SpriteContents {
        AnimatedContents(String name) {
            super(new ResourceLocation("test", name), new FrameSize(16, 16), new NativeImage(16, 16, true),
                    AnimationMetadataSection.EMPTY);
        }

        @Override
        public TextureAtlasSprite.Ticker createTicker(int x, int y) {
            // Nothing here names a page; any layer in the tick's upload comes from the paging
            // code.
            return () -> f_243731_[0].m_85003_(0, x, y, 0, 0, 16, 16, false, false);
        }
    }

    @Test
    void eachSpriteUploadsOntoItsLayerAndTicksThereAndFilterChangesReachTheArray() {
        List<SpriteContents> sprites = sprites("upload", 4);
        sprites.add(new AnimatedContents("upload_animated"));
        // Four still sprites plus the animated one make five, so the stitch needs two pages.
        SpriteLoader.Preparations preparations = stitch(32, sprites, 0);
        TextureAtlasSprite animated = on(preparations, "upload_animated");
        TextureAtlas atlas = new TextureAtlas(InventoryMenu.f_39692_);
        GlCalls.CALLS.clear();
        atlas.upload(preparations);

        int array = BlockAtlasPages.arrayId();
        // Array storage is allocated once, 32x32 with two layers, one per page.
        assertTrue(GlCalls.CALLS.contains("glTexStorage3D 35866 1 32856 32 32 2"), GlCalls.CALLS.toString());
        // Each sprite arrives at its own x and y on the layer equal to its page.
        for (TextureAtlasSprite sprite : preparations.f_243807_().values()) {
            assertTrue(GlCalls.CALLS.contains("glTexSubImage3D 35866 0 " + sprite.m_174743_() + " " + sprite.m_174744_() + " "
                    + BlockAtlasPages.pageOf(sprite) + " 16 16 1"), sprite + " " + GlCalls.CALLS);
        }
        // The images' filter settings during the uploads go to the array as well.
        assertEquals(6, GlCalls.CALLS.stream().filter("glTexParameteri 35866 10241 9728"::equals).count());
        // Page 0 is a 2D view of the array, and that view is the atlas's texture.
        assertTrue(GlCalls.CALLS.contains("glTextureView " + atlas.m_117963_() + " 3553 " + array + " 32856 0 1 0 1"));

        GlCalls.CALLS.clear();
        // A tick binds the array, sets both filters, then uploads the animated frame onto its
        // page's layer at its own x and y.
        atlas.cycleAnimationFrames();
        assertEquals(List.of("glBindTexture 35866 " + array, "glTexParameteri 35866 10241 9728", "glTexParameteri 35866 10240 9728",
                "glBindTexture 35866 " + array, "glTexSubImage3D 35866 0 " + animated.m_174743_() + " " + animated.m_174744_() + " "
                + BlockAtlasPages.pageOf(animated) + " 16 16 1"), GlCalls.CALLS);
        assertEquals(-1, BlockAtlasPages.uploadLayer());

        GlCalls.CALLS.clear();
        // Changing the atlas filter is sent to the array by its id, for both filter parameters.
        atlas.setFilter(true, false);
        assertTrue(GlCalls.CALLS.contains("glTextureParameteri " + array + " 10241 9729"), GlCalls.CALLS.toString());
        assertTrue(GlCalls.CALLS.contains("glTextureParameteri " + array + " 10240 9729"));

        // Releasing the atlas deletes its view and the array behind it.
        int view = atlas.m_117963_();
        GlCalls.CALLS.clear();
        atlas.m_117964_();
        // The array is deleted before its view.
        assertEquals(List.of("glDeleteTextures " + array, "glDeleteTextures " + view), GlCalls.CALLS);
    }

    @Test
    void withoutTextureViewsTheArrayIsTheAtlasTextureBoundAsAnArrayAndReleasedOnce() {
        // The OpenGL43 capability flag is off for this test and restored in finally, so the path
        // without texture views is taken.
        standin.gl.GL.getCapabilities().OpenGL43 = false;
        try {
            TextureAtlas atlas = new TextureAtlas(InventoryMenu.f_39692_);
            atlas.upload(stitch(32, sprites("noviews", 5), 0));
            int array = BlockAtlasPages.arrayId();
            // With no view to wrap it, the atlas's own id is the array's id.
            assertEquals(array, atlas.m_117963_());

            // Binding 0 first keeps the next bind from being skipped as already current.
            RenderSystem.bindTexture(0);
            GlCalls.CALLS.clear();
            RenderSystem.bindTexture(atlas.m_117963_());
            // Binding the atlas id binds the array, and nothing else.
            assertEquals(List.of("glBindTexture 35866 " + array), GlCalls.CALLS);

            GlCalls.CALLS.clear();
            atlas.m_117964_();
            // Release deletes the array once, and BlockAtlasPages no longer reports one.
            assertEquals(List.of("glDeleteTextures " + array), GlCalls.CALLS);
            assertFalse(BlockAtlasPages.hasArray());
        } finally {
            standin.gl.GL.getCapabilities().OpenGL43 = true;
        }
    }

    @Test
    void theAtlasAnswersNamesOnEveryPage() {
        List<SpriteContents> sprites = sprites("names", 5);
        SpriteLoader.Preparations preparations = stitch(32, sprites, 0);
        TextureAtlas atlas = new TextureAtlas(InventoryMenu.f_39692_);
        atlas.upload(preparations);

        // Lookups by name return the very objects stitching produced, page-1 sprites included.
        for (SpriteContents contents : sprites) {
            assertSame(preparations.f_243807_().get(contents.m_246162_()), atlas.getSprite(contents.m_246162_()));
            assertTrue(atlas.getTextureLocations().contains(contents.m_246162_()));
        }
        assertEquals(5, atlas.getTextureLocations().size());
    }

    @Test
    void uCarriesThePageAndStaysOnItAtTheRightEdge() {
        // Thirteen sprites at four per page fill pages 0 to 2 and leave one on page 3.
        SpriteLoader.Preparations preparations = stitch(32, sprites("u", 13), 0);
        TextureAtlasSprite onPage3 = preparations.f_243807_().values().stream()
                .filter(sprite -> BlockAtlasPages.pageOf(sprite) == 3).findFirst().orElseThrow();
        // U adds the page to the position across it: the page-3 sprite spans 0 to 16 of 32 pixels,
        // so U0 is 3.0 and halfway across, getU(8.0), is 3.0 + 8/32 = 3.25.
        assertEquals(0, onPage3.m_174743_());
        assertEquals(3.25f, onPage3.getU(8.0));
        assertEquals(3.0f, onPage3.getU0());

        // A page-1 sprite at x 16 ends at the page's right edge, where U1 would be 1 + 32/32 = 2.0
        // and read as page 2; it is held one float step below.
        TextureAtlasSprite rightEdge = preparations.f_243807_().values().stream()
                .filter(sprite -> BlockAtlasPages.pageOf(sprite) == 1 && sprite.m_174743_() == 16).findFirst().orElseThrow();
        assertEquals(Math.nextDown(2.0f), rightEdge.getU1());
    }

    @Test
    void theStitchersOverflowLineStaysQuietWhilePaging() {
        try (LoggedLines captured = new LoggedLines(Stitcher.class.getName())) {
            // Nine sprites overflow a 32x32 page, yet the paged stitch logs nothing from Stitcher.
            stitch(32, sprites("quiet", 9), 0);
            assertEquals(List.of(), captured.lines);

            // A plain Stitcher with the same limits still throws and logs its one line.
            Stitcher<SpriteContents> vanilla = new Stitcher<>(32, 32, 0);
            sprites("loud", 5).forEach(vanilla::m_246099_);
            assertThrows(StitcherException.class, vanilla::m_118193_);
            assertEquals(1, captured.lines.size());
            assertTrue(captured.lines.get(0).startsWith("Unable to fit test:loud"));
        }
    }

    @Test
    void ae2AndModernDynamicsSpriteFindersSkipSpritesOnLaterPages() {
        SpriteLoader.Preparations preparations = stitch(32, sprites("finder", 5), 0);
        TextureAtlasSprite later = preparations.f_243807_().values().stream()
                .filter(sprite -> BlockAtlasPages.pageOf(sprite) == 1).findFirst().orElseThrow();
        TextureAtlasSprite first = preparations.f_243807_().values().stream()
                .filter(sprite -> BlockAtlasPages.pageOf(sprite) == 0).findFirst().orElseThrow();

        appeng.thirdparty.fabric.SpriteFinderImpl ae2 = new appeng.thirdparty.fabric.SpriteFinderImpl(preparations.f_243807_());
        dev.technici4n.moderndynamics.thirdparty.fabric.SpriteFinderImpl modernDynamics =
                new dev.technici4n.moderndynamics.thirdparty.fabric.SpriteFinderImpl(preparations.f_243807_());
        // Probe points sit 0.01 in from a sprite's U0 and from its m_118411_.
        float v = later.m_118411_() + 0.01f;
        // For the page-1 sprite both finders return null, while the page-0 sprite is found at its
        // own coordinates.
        assertNull(ae2.find(later.getU0() + 0.01f, v));
        assertNull(modernDynamics.find(later.getU0() + 0.01f, v));
        assertSame(first, ae2.find(first.getU0() + 0.01f, first.m_118411_() + 0.01f));
        assertSame(first, modernDynamics.find(first.getU0() + 0.01f, first.m_118411_() + 0.01f));
    }

    @Test
    void withAnIrisShaderPackTheBlockAtlasStaysOneTexture() {
        // A shader pack is reported in use for this test only; finally turns it off.
        IrisApi.getInstance().setShaderPackInUse(true);
        try {
            List<SpriteContents> sprites = sprites("iris", 4);
            sprites.add(new AnimatedContents("iris_animated"));
            SpriteLoader.Preparations preparations = stitch(256, sprites, 0);
            // Paging is off: the asserted sizes, 128 and 16, hold five 16-pixel sprites in one row
            // under the 256 limit, and every sprite is on page 0 with U1 at most 1.
            assertEquals(128, preparations.f_243669_());
            assertEquals(16, preparations.f_244632_());
            for (TextureAtlasSprite sprite : preparations.f_243807_().values()) {
                assertEquals(0, BlockAtlasPages.pageOf(sprite));
                assertTrue(sprite.getU1() <= 1.0f);
            }
            GlCalls.CALLS.clear();
            TextureAtlas atlas = new TextureAtlas(InventoryMenu.f_39692_);
            atlas.upload(preparations);
            assertEquals(0, calls("glTexStorage3D"));
            assertFalse(BlockAtlasPages.hasArray());

            // Animations still reach the one 2D texture.
            TextureAtlasSprite animated = on(preparations, "iris_animated");
            GlCalls.CALLS.clear();
            atlas.cycleAnimationFrames();
            // The tick goes to the 2D texture with glTexSubImage2D, since no array exists.
            assertEquals(List.of("glTexParameteri 3553 10241 9728", "glTexParameteri 3553 10240 9728",
                    "glTexSubImage2D 3553 0 " + animated.m_174743_() + " 0 16 16"), GlCalls.CALLS);
        } finally {
            IrisApi.getInstance().setShaderPackInUse(false);
        }
    }

    @Test
    void theBlockAtlasOptionSwitchesEveryPagingMixinIncludingEmbeddiums(@TempDir Path game) throws Exception {
        String mixin = "com.veldara.mysticmonstrosityfixes.mixin.experimental.blockatlas.";
        // A fresh game directory per run, holding only the mod's config file.
        Path toml = Files.createDirectories(game.resolve("config")).resolve(MysticMixinConfig.FILE_NAME);
        Files.writeString(toml, "[mixin.experimental]\nenabled = true\nblockatlas = false\n");
        // StartSupport.start returns a start's output, whose lines name each mixin applied or
        // skipped.
        String output = StartSupport.start(game, StartSupport.stubsJar());
        // With blockatlas = false the stitch mixin is skipped, no blockatlas mixin is applied and
        // the Embeddium ones don't appear at all.
        assertTrue(output.contains("skipped " + mixin + "BlockAtlasStitchMixin"), output);
        assertFalse(output.contains("applied " + mixin), output);
        assertFalse(output.contains(mixin + "Embeddium"), output);

        // Turning it on applies the stitch mixin and the Embeddium shader page mixin alike.
        Files.writeString(toml, "[mixin.experimental]\nenabled = true\nblockatlas = true\n");
        output = StartSupport.start(game, StartSupport.stubsJar());
        assertTrue(output.contains("applied " + mixin + "BlockAtlasStitchMixin"), output);
        assertTrue(output.contains("applied " + mixin + "EmbeddiumShaderPageMixin"), output);
    }
}
