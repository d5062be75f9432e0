/*
 * Tests atlas downscaling: a client resource reload rereads the entries file, where each entry
 * pairs a sprite name pattern with a value, and matching sprites loaded through
 * SpriteLoader.loadSprite come back smaller, with one log line per match.
 */
package com.veldara.mysticmonstrosityfixes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Unit;

import org.junit.jupiter.api.Test;

/** Sprites matched by an entry shrink as they load (mixin.fixes.atlas_downscaling and its log). */
class AtlasDownscalingTest {
    private static final Path ENTRIES = Path.of("config", AtlasDownscalingEntries.FILE_NAME);
    /** New on each run, so a log left by an earlier run never holds its line. */
    private static final String BIG = "entity/big_" + System.nanoTime();

    /** A 4x8 sprite, two 4x4 frames: the first has one opaque blue texel per 2x2 block, the second is red. */
    private static SpriteContents load(String path) throws Exception {
        BufferedImage png = new BufferedImage(4, 8, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 4; x++) {
                png.setRGB(x, y, y >= 4 ? 0xFFFF0000 : x % 2 == 0 && y % 2 == 0 ? 0xFF0000C8 : 0x00000000);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(png, "png", bytes);
        // No pack is given; the supplier reopens the same PNG bytes each time the resource is
        // read.
        Resource resource = new Resource(null, () -> new ByteArrayInputStream(bytes.toByteArray()));
        return SpriteLoader.loadSprite(new ResourceLocation("testmod", path), resource);
    }

    /** A client resource reload (F3+T): returns once it has completed. */
    private static void reload(PackType type) {
        // The reload waits for start, and both executors run tasks inline, so all its work happens
        // on this thread once start completes.
        CompletableFuture<Unit> start = new CompletableFuture<>();
        ReloadInstance reload = new ReloadableResourceManager(type).createReload(Runnable::run, Runnable::run, start, List.of());
        start.complete(Unit.INSTANCE);
        reload.m_7237_().join();
    }

    @Test
    void matchingSpritesShrinkFrameByFrameWithAlphaWeightedColour() throws Exception {
        // With the file gone, a client reload followed by a sprite load leaves a new one that
        // begins with the header comment.
        Files.deleteIfExists(ENTRIES);
        reload(PackType.CLIENT_RESOURCES);
        load(BIG);
        assertTrue(Files.readString(ENTRIES).startsWith("# Atlas downscaling entries"));

        // Of the four appended lines, the comment, the line without '=' and the non-numeric value
        // take no effect; the log below names the =1 entry, not the =x one.
        Files.writeString(ENTRIES, "# comment\nno separator\ntestmod:entity/.*=x\ntestmod:entity/.*=1\n", StandardCharsets.UTF_8,
                StandardOpenOption.APPEND);
        reload(PackType.CLIENT_RESOURCES);
        SpriteContents big = load(BIG);
        // =1 halves each side: the 4x4 frames become 2x2 and the 4x8 image holding both frames
        // becomes 2x4.
        assertEquals(2, big.m_246492_());
        assertEquals(2, big.m_245330_());
        // Texel (1,1) of the first frame comes from source x 2-3, y 2-3, where only (2,2) is
        // opaque: alpha 255/4 rounds to 0x40, and weighting by alpha keeps blue at 0xC8 instead of
        // a quarter of it.
        assertEquals(2, big.f_243731_[0].m_84982_());
        assertEquals(4, big.f_243731_[0].m_85084_());
        // Quarter coverage keeps the opaque texel's blue (ABGR in memory); the red frame stays red.
        assertEquals(0x40C80000, big.f_243731_[0].m_84985_(1, 1));
        // Row 2 of the shrunk image is the red frame's first row, so frames were reduced
        // separately and no blue mixed in.
        assertEquals(0xFF0000FF, big.f_243731_[0].m_84985_(1, 2));
        assertEquals(4, load("block/small").m_246492_());

        String log = Files.readString(Path.of("logs", AtlasDownscalingLog.FILE_NAME));
        assertTrue(log.matches("(?s).*\\d+ testmod:entity/\\.\\*=1 +testmod:" + BIG + " +2x2\\R.*"), log);
    }

    @Test
    void clientReloadRereadsTheEntriesAndLogsTheTimeOnceDone() throws Exception {
        try (LoggedLines log = new LoggedLines(AtlasDownscalingTiming.class.getName())) {
            List<String> lines = log.lines;
            Files.writeString(ENTRIES, "testmod:gui/.*=2\n");
            reload(PackType.CLIENT_RESOURCES);
            // =2 halves twice, so the 4-wide sprite comes out 1 wide.
            assertEquals(1, load("gui/icon").m_246492_());
            lines.clear();
            Files.writeString(ENTRIES, "testmod:gui/.*=1\n");

            // A server data reload leaves the entries and the timing alone.
            reload(PackType.SERVER_DATA);
            assertEquals(1, load("gui/icon").m_246492_());
            assertEquals(List.of(), lines);

            // Merely creating a client reload already rereads the file, now =1, so the sprite
            // loads 2 wide; the timing line waits until the reload completes.
            CompletableFuture<Unit> start = new CompletableFuture<>();
            ReloadInstance reload = new ReloadableResourceManager(PackType.CLIENT_RESOURCES)
                    .createReload(Runnable::run, Runnable::run, start, List.of());
            assertEquals(2, load("gui/icon").m_246492_());
            assertEquals(List.of(), lines);
            // Starting and finishing the reload logs exactly one timing line, even though its
            // completion is joined twice.
            start.complete(Unit.INSTANCE);
            reload.m_7237_().join();
            reload.m_7237_().join();
            assertEquals(1, lines.size(), lines.toString());
            assertTrue(lines.get(0).startsWith("Atlas downscaling took "), lines.get(0));
        }
    }
}
