/*
 * Stitches five sprites through BlockAtlasPagesTest's paged block atlas while capturing the
 * ModernFix logger and the root logger, then runs a plain Stitcher that overflows, to show
 * ModernFix's overflow report is dropped only during paging and its other lines still get through.
 */
package com.veldara.mysticmonstrosityfixes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.Stitcher;
import net.minecraft.client.renderer.texture.StitcherException;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;

/** ModernFix's atlas overflow report is dropped while the block atlas is stitched into pages. */
class AtlasOverflowLogFilterTest {
    @Test
    void overflowReportIsDroppedOnlyWhilePaging() {
        try (LoggedLines log = new LoggedLines("ModernFix"); LoggedLines root = new LoggedLines(LogManager.ROOT_LOGGER_NAME)) {
            List<String> lines = log.lines;
            // Five 16x16 sprites on 32x32 block atlas pages: the first page overflows.
            SpriteLoader.Preparations pages = BlockAtlasPagesTest.stitch(32, BlockAtlasPagesTest.sprites("overflow", 5), 0);
            // All five sprites are still placed, spread across pages, and nothing reached the
            // ModernFix capture.
            assertEquals(5, pages.f_243807_().size());
            assertEquals(List.of(), lines);
            // ModernFix's other lines still reach the game's log.
            LogManager.getLogger("ModernFix").info("Other ModernFix line");
            assertTrue(root.lines.contains("Other ModernFix line"), root.lines.toString());
            assertTrue(root.lines.stream().noneMatch(line -> line.startsWith("Requested atlas size")));

            // A plain 16x16 Stitcher is outside paging: two 16x16 sprites need 16x32, so it throws
            // and the report is kept.
            Stitcher<SpriteContents> other = new Stitcher<>(16, 16, 0);
            BlockAtlasPagesTest.sprites("overflow_other", 2).forEach(other::m_246099_);
            assertThrows(StitcherException.class, other::m_118193_);
            // Index 0 is the info line logged above, index 1 the overflow report.
            assertEquals(2, lines.size(), lines.toString());
            assertTrue(lines.get(1).startsWith("Requested atlas size 16x32 exceeds maximum of 16x16"), lines.get(1));
        }
    }
}
