/*
 * Records each downscaled sprite as a row of a fixed-width text table under the game's logs
 * directory, when both mixin options are enabled. Columns are padded to the widest value seen so
 * far. A row that widens a column, or a missing header, rewrites the whole file from the in-memory
 * list; otherwise the row is appended through a writer kept open between calls. All mutable state
 * is guarded by LOCK. A write failure logs a warning and clears headerWritten, so the next call
 * rewrites everything.
 */
package com.veldara.mysticmonstrosityfixes;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

public final class AtlasDownscalingLog {
    public static final String FILE_NAME = "mmf_downscaled_atlas_sprites.txt";

    private static final String PATTERN_HEADER = "PATTERN";
    private static final String SPRITE_HEADER = "SPRITE_ID";
    private static final String DIMENSIONS_HEADER = "DIMENSIONS";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Guards ENTRIES, the width fields, writer, headerWritten and the shared DIGITS buffer.
     */
    private static final Object LOCK = new Object();
    private static final List<Entry> ENTRIES = new ArrayList<>();
    /**
     * Ten characters hold every digit of any non-negative int.
     */
    private static final char[] DIGITS = new char[10];
    private static final char[] SPACES = new char[64];

    /**
     * The pattern and sprite widths start at the header lengths so that the header always fits.
     */
    private static int indexWidth = 1;
    private static int patternWidth = PATTERN_HEADER.length();
    private static int spriteWidth = SPRITE_HEADER.length();
    private static Writer writer;
    private static boolean headerWritten;

    static {
        Arrays.fill(SPACES, ' ');
    }

    private AtlasDownscalingLog() {
    }

    /**
     * Appends one sprite and rewrites the table only when it reaches a new widest cell or
     * the header has not been written.
     */
    public static void log(ResourceLocation sprite, String pattern, int width, int height) {
        if (!MysticMixinConfig.isEnabled("mixin.fixes.atlas_downscaling")
                || !MysticMixinConfig.isEnabled("mixin.fixes.atlas_downscaling_logging")) {
            return;
        }
        String spriteId = sprite.m_135827_() + ":" + sprite.m_135815_();
        Entry entry = new Entry(pattern, spriteId, width, height);
        synchronized (LOCK) {
            ENTRIES.add(entry);
            // The index column widens with the row count. The tenth entry needs two digits, which
            // forces a rewrite to re-pad rows 1 to 9.
            int newIndexWidth = digits(ENTRIES.size());
            int newPatternWidth = pattern.length();
            int newSpriteWidth = spriteId.length();
            boolean widened = newIndexWidth > indexWidth
                    || newPatternWidth > patternWidth
                    || newSpriteWidth > spriteWidth;
            indexWidth = Math.max(indexWidth, newIndexWidth);
            patternWidth = Math.max(patternWidth, newPatternWidth);
            spriteWidth = Math.max(spriteWidth, newSpriteWidth);
            if (widened || !headerWritten) {
                writeAll();
            } else {
                append(entry);
            }
        }
    }

    private static void writeAll() {
        // The flag is cleared first so that a failure below leaves it false and the next call
        // retries the full rewrite.
        headerWritten = false;
        closeWriter();
        Path file = logFile();
        try {
            createParent(file);
            // With no open options this creates or truncates the file, so the rewrite replaces
            // earlier content.
            Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8);
            try {
                writeHeader(out);
                for (int i = 0; i < ENTRIES.size(); i++) {
                    writeRow(out, i + 1, ENTRIES.get(i));
                }
                out.flush();
                // The writer stays open for later appends instead of reopening the file per row.
                writer = out;
                headerWritten = true;
            } catch (IOException | RuntimeException exception) {
                closeQuietly(out);
                throw exception;
            }
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Could not write downscaled atlas sprite log to {}", file, exception);
        }
    }

    private static void append(Entry entry) {
        try {
            Writer out = writer;
            if (out == null) {
                throw new IOException("Log writer is closed");
            }
            // The entry was just added, so its 1-based index equals the list size.
            writeRow(out, ENTRIES.size(), entry);
            out.flush();
        } catch (IOException | RuntimeException exception) {
            // Dropping the writer and the header flag makes the next log call rewrite the file,
            // including this row.
            closeWriter();
            headerWritten = false;
            LOGGER.warn("Could not append to downscaled atlas sprite log {}", logFile(), exception);
        }
    }

    private static void writeHeader(Writer out) throws IOException {
        // The "#" is right-aligned in the index column so that it lines up with the row numbers.
        writeSpaces(out, indexWidth - 1);
        out.write('#');
        out.write(' ');
        out.write(PATTERN_HEADER);
        writeSpaces(out, patternWidth - PATTERN_HEADER.length());
        out.write(' ');
        out.write(SPRITE_HEADER);
        writeSpaces(out, spriteWidth - SPRITE_HEADER.length());
        out.write(' ');
        out.write(DIMENSIONS_HEADER);
        out.write(System.lineSeparator());
    }

    private static void writeRow(Writer out, int index, Entry entry) throws IOException {
        writeInt(out, index, indexWidth);
        out.write(' ');
        out.write(entry.pattern());
        writeSpaces(out, patternWidth - entry.pattern().length());
        out.write(' ');
        out.write(entry.spriteId());
        writeSpaces(out, spriteWidth - entry.spriteId().length());
        out.write(' ');
        // A width of 0 writes the number without padding.
        writeInt(out, entry.width(), 0);
        out.write('x');
        writeInt(out, entry.height(), 0);
        out.write(System.lineSeparator());
    }

    /**
     * Digits are filled from the end of DIGITS. Value 42 with width 3 writes " 42".
     */
    private static void writeInt(Writer out, int value, int width) throws IOException {
        int position = DIGITS.length;
        do {
            DIGITS[--position] = (char) ('0' + value % 10);
            value /= 10;
        } while (value > 0);
        int digits = DIGITS.length - position;
        if (width > digits) {
            writeSpaces(out, width - digits);
        }
        out.write(DIGITS, position, digits);
    }

    /**
     * A count of zero or less writes nothing; larger counts are written in chunks of SPACES.
     */
    private static void writeSpaces(Writer out, int count) throws IOException {
        while (count > 0) {
            int chunk = Math.min(count, SPACES.length);
            out.write(SPACES, 0, chunk);
            count -= chunk;
        }
    }

    /**
     * Returns 1 for 0 to 9 and 3 for 100.
     */
    private static int digits(int value) {
        int digits = 1;
        while (value >= 10) {
            value /= 10;
            digits++;
        }
        return digits;
    }

    private static void closeWriter() {
        Writer out = writer;
        writer = null;
        closeQuietly(out);
    }

    private static void closeQuietly(Writer out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static Path logFile() {
        try {
            return FMLPaths.GAMEDIR.get().resolve("logs").resolve(FILE_NAME);
        } catch (Throwable ignored) {
            return Path.of("logs", FILE_NAME);
        }
    }

    private static void createParent(Path file) throws IOException {
        Path parent = file.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
    }

    private record Entry(String pattern, String spriteId, int width, int height) {
    }
}
