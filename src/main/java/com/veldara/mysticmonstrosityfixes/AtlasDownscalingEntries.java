/*
 * Locates the entries file in the Forge config directory, falling back to a relative "config"
 * path. It writes a commented default file when none exists and returns the trimmed lines that are
 * neither blank nor comments. If reading fails it returns an empty list, so no rule is built, and
 * warns at most once while the class is loaded.
 */
package com.veldara.mysticmonstrosityfixes;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Reads and creates the user-editable atlas-downscaling entries file.
 */
public final class AtlasDownscalingEntries {
    public static final String FILE_NAME = "mysticmonstrosityfixes_atlas_downscaling_entries.txt";

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final List<String> HEADER = List.of(
            "# Atlas downscaling entries, one per line.",
            "# Format: <sprite id regex>=<factor>",
            "# The regex must match the whole sprite id without the .png extension, for example somemod:entities/.*=2",
            "# A factor of 1 halves both dimensions, 2 quarters them, and so on.",
            "# Dimensions are floored and never drop below 1; the maximum mip level falls with them, stopping at 0.",
            "# Blank lines and lines starting with # are ignored.",
            "# Use AtlasViewer to find oversized sprites to downscale. (https://www.curseforge.com/minecraft/mc-mods/atlasviewer)",
            "# Entry changes apply after a resource reload (F3+T).");
    /**
     * Set after the first read failure so that later reloads do not repeat the warning.
     */
    private static boolean readFailureLogged;

    private AtlasDownscalingEntries() {
    }

    /**
     * Ensures the default file exists, then returns every entry line in source order.
     */
    public static List<String> read() {
        Path file = file();
        ensureFile(file);
        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            List<String> entries = new ArrayList<>(lines.size());
            for (int i = 0; i < lines.size(); i++) {
                String entry = lines.get(i).trim();
                // readAllLines keeps a leading byte-order mark, which would otherwise become part
                // of the first entry's regex.
                if (i == 0 && !entry.isEmpty() && entry.charAt(0) == '\uFEFF') {
                    entry = entry.substring(1).trim();
                }
                // The check runs after trimming, so an indented "#" line is also a comment.
                if (!entry.isEmpty() && !entry.startsWith("#")) {
                    entries.add(entry);
                }
            }
            return entries;
        } catch (IOException | RuntimeException exception) {
            if (!readFailureLogged) {
                readFailureLogged = true;
                LOGGER.warn("Could not read atlas downscaling entries from {}; no sprites will be downscaled", file, exception);
            }
            return List.of();
        }
    }

    /** Returns MMF's file in the Forge configuration directory. */
    public static Path file() {
        try {
            return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
        } catch (Throwable ignored) {
            return Path.of("config", FILE_NAME);
        }
    }

    private static void ensureFile(Path file) {
        // Anything other than a regular file, such as a directory, falls through to creation,
        // which then fails with a warning.
        if (Files.isRegularFile(file)) {
            return;
        }
        try {
            Path parent = file.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // CREATE_NEW ensures an existing file is never overwritten.
            Files.write(file, HEADER, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            LOGGER.info("Created atlas downscaling entries file at {}", file);
        } catch (FileAlreadyExistsException ignored) {
            // Another thread or process created it between the check and creation.
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Could not create atlas downscaling entries file at {}", file, exception);
        }
    }
}
