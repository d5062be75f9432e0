/*
 * Caches a built block atlas as raw RGBA page files plus one layout file, so that a later load
 * with the same inputs can reuse the stored sprite placements. lookup takes a SHA-256 fingerprint
 * of the page size, the mip value, the mod files, the resource packs and every sprite's pixels. It
 * accepts the layout only when the header, the fingerprint, every page file and the placement set
 * all match. Otherwise it discards the stale files and returns a Lookup without a Hit. The caller
 * passes that Lookup's hash back to save, which writes every page before it publishes the layout.
 */
package com.veldara.mysticmonstrosityfixes;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.veldara.mysticmonstrosityfixes.mixin.experimental.blockatlas.NativeImagePixelsAccessor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

public final class BlockAtlasPageCache {
    /**
     * Where one sprite sits: a page index and a pixel offset on that page.
     */
    public record Placement(int page, int x, int y) {}

    /**
     * A sprite and its placement as handed to save; writePage copies its rows from the contents'
     * original image.
     */
    public record Placed(SpriteContents contents, int page, int x, int y) {}
    /**
     * Placements keyed by each sprite's m_246162_(), with the page count. It exists only when
     * readLayout has passed every check.
     */
    public record Hit(Map<ResourceLocation, Placement> placements, int pages) {}
    /**
     * On a miss, hit is null. hash is an empty array when fingerprinting failed, and save then
     * skips because the length is not 32.
     */
    public record Lookup(byte[] hash, Hit hit) {}

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * These must be the first two ints of the layout; any other pair makes readLayout reject the
     * file.
     */
    private static final int MAGIC = 1296909874;
    private static final int VERSION = 1;
    /**
     * With pageSize 4096, one page is 4096*4096*4 = 67,108,864 bytes, so at most 128 pages fit
     * under this cap.
     */
    private static final long MAX_CACHE_BYTES = 8L * 1024L * 1024L * 1024L;

    private BlockAtlasPageCache() {}

    public static Lookup lookup(List<SpriteContents> sprites, int pageSize, int mip) {
        byte[] hash = hash(sprites, pageSize, mip);
        Path layout = directory().resolve("blocks.layout");
        boolean hadCache = Files.isRegularFile(layout);
        // If a layout exists but the fingerprint is null, the layout cannot be validated, so miss
        // still discards it.
        if (hash == null || !hadCache) return miss(hash, hadCache);

        Lookup loaded = null;
        boolean invalid = false;
        try (DataInputStream in = new DataInputStream(Files.newInputStream(layout))) {
            loaded = readLayout(in, hash, sprites, pageSize, mip);
            invalid = loaded == null;
        } catch (IOException exception) {
            LOGGER.warn("Could not read the block atlas page cache", exception);
            invalid = true;
        }
        // A null from readLayout and a read error are both treated as a stale cache, which is then
        // deleted.
        return invalid ? miss(hash, true) : loaded;
    }

    /**
     * Reads the fields in the same order save writes them; any mismatch returns null rather than a
     * partial result.
     */
    private static Lookup readLayout(DataInputStream in, byte[] hash, List<SpriteContents> sprites, int pageSize, int mip) throws IOException {
        if (in.readInt() != MAGIC || in.readInt() != VERSION) return null;
        int cachedPageSize = in.readInt();
        int cachedMip = in.readInt();
        int pages = in.readInt();
        int placementCount = in.readInt();
        // If the file ends early, fewer than 32 bytes come back and the Arrays.equals check below
        // fails.
        byte[] cachedHash = in.readNBytes(32);
        if (cachedPageSize != pageSize || cachedMip != mip || pages < 1 || !Arrays.equals(hash, cachedHash)) return null;

        // Each page file must exist at exactly pageSize*pageSize*4 bytes, so a truncated or
        // differently sized page rejects the whole cache.
        long pageBytes = (long) pageSize * pageSize * 4L;
        for (int page = 0; page < pages; page++) {
            Path file = pageFile(page);
            if (!Files.isRegularFile(file) || Files.size(file) != pageBytes) return null;
        }

        Map<ResourceLocation, Placement> placements = new HashMap<>();
        for (int i = 0; i < placementCount; i++) {
            ResourceLocation name = new ResourceLocation(in.readUTF());
            Placement placement = new Placement(in.readInt(), in.readInt(), in.readInt());
            if (placement.page() < 0
                    || placement.page() >= pages
                    || placements.put(name, placement) != null) return null;
        }
        // The equal size plus containsKey for every sprite proves that the stored names are
        // exactly the current sprite set.
        if (placements.size() != sprites.size()) return null;
        for (SpriteContents sprite : sprites) {
            if (!placements.containsKey(sprite.m_246162_())) return null;
        }
        LOGGER.info("Loaded {} cached block atlas page(s) from {}", pages, directory());
        return new Lookup(hash, new Hit(placements, pages));
    }

    private static Lookup miss(byte[] hash, boolean staleCacheExists) {
        if (staleCacheExists) {
            LOGGER.info("Block atlas pages no longer match the sprites, mods, or resource packs, so they will be rebuilt");
            discard();
        }
        // A null fingerprint becomes an empty array so that callers always get a non-null hash.
        return new Lookup(hash == null ? new byte[0] : hash, null);
    }

    /**
     * Deletes only files whose names start with the page or layout prefixes, which also covers
     * blocks.layout.tmp. A listing failure is logged, not thrown.
     */
    public static void discard() {
        Path dir = directory();
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> stream = Files.list(dir)) {
            for (Path path : stream.toList()) {
                String name = path.getFileName().toString();
                if (name.startsWith("blocks-page-") || name.startsWith("blocks.layout")) {
                    Files.deleteIfExists(path);
                }
            }
        } catch (IOException exception) {
            LOGGER.warn("Could not discard stale block atlas pages", exception);
        }
    }

    public static void save(List<Placed> placements, int pageSize, int mip, int pages, byte[] hash) {
        // The length check also rejects the empty array that miss substitutes for a failed
        // fingerprint.
        if (hash == null || hash.length != 32 || placements.isEmpty()) return;
        long pageBytes = (long) pageSize * pageSize * 4L;
        long totalBytes = pageBytes * pages;
        // Zero or negative page counts give a total of zero or less and are skipped, as are caches
        // over the cap.
        if (totalBytes <= 0L || totalBytes > MAX_CACHE_BYTES) {
            LOGGER.warn("Skipping the block atlas page cache because {} page(s) would use {} bytes", pages, totalBytes);
            return;
        }

        long started = System.nanoTime();
        try {
            Files.createDirectories(directory());
            // Pages are written first, so a layout never refers to pages that have not been
            // written yet.
            for (int page = 0; page < pages; page++) writePage(placements, page, pageSize, pageFile(page));

            Path layout = directory().resolve("blocks.layout");
            Path temp = directory().resolve("blocks.layout.tmp");
            // The layout goes to a temporary file and is then moved over the real name, so readers
            // never see a half-written layout.
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(temp))) {
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                out.writeInt(pageSize);
                out.writeInt(mip);
                out.writeInt(pages);
                out.writeInt(placements.size());
                out.write(hash);
                for (Placed placed : placements) {
                    out.writeUTF(placed.contents().m_246162_().toString());
                    out.writeInt(placed.page());
                    out.writeInt(placed.x());
                    out.writeInt(placed.y());
                }
            }
            Files.move(temp, layout, StandardCopyOption.REPLACE_EXISTING);
            // Removes pages left from an earlier save that had more pages; this runs only after
            // the new layout is in place.
            deleteExtraPages(pages);
            LOGGER.info("Saved {} block atlas page(s) to {} in {} ms", pages, directory(), (System.nanoTime() - started) / 1_000_000L);
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Could not save the block atlas page cache", exception);
        }
    }

    /**
     * The exact-class check rejects subclasses. The size test requires the image's m_84982_() to
     * equal m_246492_() and its m_85084_() to be at least m_245330_(), which writePage relies on
     * when it copies rows.
     */
    public static boolean storesSprite(SpriteContents contents) {
        if (contents.getClass() != SpriteContents.class) return false;
        NativeImage image = contents.getOriginalImage();
        return image.m_84982_() == contents.m_246492_() && image.m_85084_() >= contents.m_245330_();
    }

    public static Path pageFile(int page) {
        return directory().resolve("blocks-page-" + page + ".rgba");
    }

    private static void writePage(List<Placed> placements, int page, int pageSize, Path file) throws IOException {
        long pageBytes = (long) pageSize * pageSize * 4L;
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            // Zero-fills the whole page in 1 MiB chunks with positional writes, so uncovered areas
            // read as transparent zeros and the file reaches the exact size readLayout checks.
            ByteBuffer zeros = ByteBuffer.allocateDirect(1024 * 1024);
            long written = 0L;
            while (written < pageBytes) {
                zeros.clear();
                int count = (int) Math.min(zeros.capacity(), pageBytes - written);
                zeros.limit(count);
                while (zeros.hasRemaining()) written += channel.write(zeros, written);
            }
            // One direct buffer is reused for every copied row; it is sized to a full page row.
            ByteBuffer row = ByteBuffer.allocateDirect(pageSize * 4);
            for (Placed placed : placements) {
                // Placements on other pages, and sprites that storesSprite rejects, are left as
                // zeros here.
                if (placed.page() != page || !storesSprite(placed.contents())) continue;
                NativeImage image = placed.contents().getOriginalImage();
                if (image.m_85102_() != NativeImage.Format.RGBA) {
                    throw new IOException("sprite " + placed.contents().m_246162_() + " is " + image.m_85102_());
                }
                long source = ((NativeImagePixelsAccessor) (Object) image).mysticmonstrosityfixes$pixels();
                // Row stride of the source image; each copy takes only m_246492_()*4 bytes from
                // the start of a row.
                int sourceRow = image.m_84982_() * 4;
                int rowBytes = placed.contents().m_246492_() * 4;
                for (int y = 0; y < placed.contents().m_245330_(); y++) {
                    row.clear();
                    MemoryUtil.memCopy(source + (long) y * sourceRow, MemoryUtil.memAddress(row), rowBytes);
                    row.limit(rowBytes);
                    // Byte offset of the row in the page. With pageSize 1024, x=16, y=32 and row
                    // 2: ((32+2)*1024+16)*4 = 139,328.
                    long offset = ((long) (placed.y() + y) * pageSize + placed.x()) * 4L;
                    while (row.hasRemaining()) offset += channel.write(row, offset);
                }
            }
            // Flushes the page contents to storage before the layout is written.
            channel.force(false);
        }
    }

    private static byte[] hash(List<SpriteContents> sprites, int pageSize, int mip) {
        try {
            // Fields are fed in a fixed order with fixed-width ints, so equal inputs always give
            // the same 32-byte digest.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            updateInt(digest, pageSize);
            updateInt(digest, mip);

            List<String> modFiles = new ArrayList<>();
            LoadingModList loading = LoadingModList.get();
            if (loading != null) {
                for (ModFileInfo mod : loading.getModFiles()) {
                    Path path = mod.getFile().getFilePath();
                    if (Files.isRegularFile(path)) {
                        // Each jar contributes its name, size and modification time, so replacing
                        // or touching a mod file changes the fingerprint.
                        modFiles.add(path.getFileName() + ":" + Files.size(path) + ":" + Files.getLastModifiedTime(path).toMillis());
                    }
                }
            }
            Path resourcePacks = FMLPaths.GAMEDIR.get().resolve("resourcepacks");
            if (Files.isDirectory(resourcePacks)) {
                fingerprintPacks(modFiles, resourcePacks);
            }
            // Sorting makes the digest independent of the order in which mods and pack files are
            // listed.
            Collections.sort(modFiles);
            for (String modFile : modFiles) digest.update(modFile.getBytes(StandardCharsets.UTF_8));

            updateInt(digest, sprites.size());
            List<SpriteContents> sortedSprites = new ArrayList<>(sprites);
            // Sprites are sorted by name so the input list order does not matter.
            sortedSprites.sort(Comparator.comparing(contents -> contents.m_246162_().toString()));
            for (SpriteContents sprite : sortedSprites) {
                // A zero byte before each name keeps one sprite's fields from running into the
                // next one's name.
                digest.update((byte) 0);
                digest.update(sprite.m_246162_().toString().getBytes(StandardCharsets.UTF_8));
                updateInt(digest, sprite.m_246492_());
                updateInt(digest, sprite.m_245330_());

                int[] frames = sprite.m_245638_().toArray();
                updateInt(digest, frames.length);
                for (int frame : frames) updateInt(digest, frame);

                NativeImage image = sprite.getOriginalImage();
                updateInt(digest, image.m_84982_());
                updateInt(digest, image.m_85084_());
                // A non-RGBA image makes the whole fingerprint null, which forces a miss and stops
                // any later save.
                if (image.m_85102_() != NativeImage.Format.RGBA) return null;
                long pixels = ((NativeImagePixelsAccessor) (Object) image).mysticmonstrosityfixes$pixels();
                int length = image.m_84982_() * image.m_85084_() * 4;
                ByteBuffer view = MemoryUtil.memByteBuffer(pixels, length);
                digest.update(view);
            }
            return digest.digest();
        } catch (Exception exception) {
            LOGGER.warn("Could not fingerprint the block atlas", exception);
            return null;
        }
    }

    /**
     * A folder pack adds one row per regular file, named by the pack folder plus its relative
     * path; any other regular file adds a single row.
     */
    private static void fingerprintPacks(List<String> modFiles, Path directory) throws IOException {
        List<Path> entries;
        try (Stream<Path> stream = Files.list(directory)) {
            entries = stream.toList();
        }
        for (Path entry : entries) {
            if (Files.isDirectory(entry)) {
                try (Stream<Path> stream = Files.walk(entry)) {
                    for (Path file : stream.filter(Files::isRegularFile).toList()) {
                        modFiles.add(fileRow("pack", entry.getFileName() + "/" + entry.relativize(file), file));
                    }
                }
            } else if (Files.isRegularFile(entry)) {
                modFiles.add(fileRow("pack", entry.getFileName().toString(), entry));
            }
        }
    }

    private static String fileRow(String kind, String relativePath, Path file) throws IOException {
        // For example, "pack:Foo/pack.mcmeta:120:" followed by the modification time in
        // milliseconds.
        return kind + ":" + relativePath + ":" + Files.size(file) + ":" + Files.getLastModifiedTime(file).toMillis();
    }

    /**
     * With pages = 3, blocks-page-3.rgba and any higher index are deleted. A page name whose
     * middle is not an int is deleted too.
     */
    private static void deleteExtraPages(int pages) throws IOException {
        try (Stream<Path> stream = Files.list(directory())) {
            for (Path path : stream.toList()) {
                String name = path.getFileName().toString();
                if (!name.startsWith("blocks-page-") || !name.endsWith(".rgba")) continue;
                String index = name.substring("blocks-page-".length(), name.length() - ".rgba".length());
                try {
                    if (Integer.parseInt(index) >= pages) Files.deleteIfExists(path);
                } catch (NumberFormatException ignored) {
                    Files.deleteIfExists(path);
                }
            }
        }
    }

    /**
     * Big-endian byte order, so 258 feeds the bytes 0, 0, 1, 2.
     */
    private static void updateInt(MessageDigest digest, int value) {
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }

    private static Path directory() {
        // All cache files live under mysticmonstrosityfixes_cache/atlas inside the game directory.
        return FMLPaths.GAMEDIR.get().resolve("mysticmonstrosityfixes_cache").resolve("atlas");
    }
}
