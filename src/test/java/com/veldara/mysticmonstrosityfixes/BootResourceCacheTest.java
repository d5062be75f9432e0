/*
 * Checks the boot resource cache across separate game starts. Each start runs main in a fresh JVM
 * through StartSupport: main reads a zip, a folder and the vanilla pack, prints one PACK line per
 * namespace, and then runs a reload. The first test records the packs on one start. It then
 * rewrites their text while keeping the stamps the cache compares, so the second start's output
 * shows which packs are served from the recorded copy and which are read from disk. The second
 * test calls BootResourceCache in this JVM to show that a pack under a world's datapacks folder
 * gets no entry.
 */
package com.veldara.mysticmonstrosityfixes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.util.Unit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Experimental boot resource cache (mixin.experimental.bootcache), over starts of the game in its own JVM. */
class BootResourceCacheTest {
    /** One start: reads a zip, a folder and the vanilla pack, then a client reload saves the cache. */
    public static void main(String[] args) throws Exception {
        // The paths are relative, so they resolve against the working directory that
        // StartSupport.start sets to the temporary game folder.
        Path packs = Path.of("packs");
        List<PackResources> all = List.of(new FilePackResources("zip", packs.resolve("zip.zip").toFile(), false),
                new PathPackResources("folder", packs.resolve("folder"), false),
                new VanillaPackResources(Set.of("minecraft"), packs.resolve("vanilla")));
        for (PackResources pack : all) {
            // Namespaces are sorted, and the TreeMap below sorts listed ids, so each start prints
            // the same order; that is why the expected folder line puts de_de before en_us.
            for (String namespace : new TreeSet<>(pack.getNamespaces(PackType.CLIENT_RESOURCES))) {
                Map<ResourceLocation, String> listed = new TreeMap<>();
                // Every file under lang is read in full while listing, so its content shows in the
                // printed map beside the single getResource read.
                pack.listResources(PackType.CLIENT_RESOURCES, namespace, "lang", (id, supplier) -> listed.put(id, read(supplier)));
                String file = read(pack.getResource(PackType.CLIENT_RESOURCES, new ResourceLocation(namespace, "lang/en_us.json")));
                // The PACK prefix lets start() pick these lines out of the rest of the child's
                // output. One line per namespace means three packs with one namespace each give
                // three lines.
                System.out.println("PACK " + pack.m_5542_() + " " + namespace + " " + listed + " " + file);
            }
        }
        // Both executors run tasks on the calling thread, and join blocks until the reload
        // finishes, so its work is done before main returns and the JVM exits.
        new ReloadableResourceManager(PackType.CLIENT_RESOURCES).createReload(Runnable::run, Runnable::run,
                CompletableFuture.completedFuture(Unit.INSTANCE), all).m_7237_().join();
    }

    private static String read(IoSupplier<InputStream> supplier) {
        // IOException is rethrown unchecked so read can be called inside the listResources lambda,
        // which cannot throw checked exceptions.
        try (InputStream in = supplier.m_247737_()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static String start(Path game) throws Exception {
        String output = StartSupport.start(game, StartSupport.stubsJar(), BootResourceCacheTest.class.getName());
        // Only the PACK lines are kept, joined by newlines, so loader and log output neither
        // breaks the contains checks nor changes the line count.
        return output.lines().filter(line -> line.startsWith("PACK ")).collect(Collectors.joining("\n"));
    }

    /** The packs' en_us.json files hold text; the zip stores its entries, so equal text keeps its size. */
    private static void packs(Path game, String text) throws IOException {
        Path packs = game.resolve("packs");
        // The folder pack and the vanilla pack get identical text on disk, while the zip pack gets
        // it as its single entry below.
        for (Path file : List.of(packs.resolve("folder/assets/foldermod/lang/en_us.json"), packs.resolve("vanilla/assets/minecraft/lang/en_us.json"))) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(bytes);
        ZipEntry entry = new ZipEntry("assets/zipmod/lang/en_us.json");
        // A STORED entry needs its size and CRC set before putNextEntry, and its size is the plain
        // byte count. So {"v":1} and {"v":2}, 7 bytes each, give the same size.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(bytes.length);
        entry.setCrc(crc.getValue());
        // A fixed entry time keeps the rewritten zip's entry identical to the first except for its
        // bytes.
        entry.setTime(0L);
        try (OutputStream out = Files.newOutputStream(packs.resolve("zip.zip")); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(entry);
            zip.write(bytes);
            zip.closeEntry();
        }
    }

    @Test
    void packsAreServedFromTheCacheOfTheFirstStartUntilOneChanges(@TempDir Path game) throws Exception {
        Files.createDirectories(game.resolve("config"));
        // Turns on the experimental master switch, which ModStartTest shows is off by default and
        // keeps the boot cache mixin skipped.
        Files.writeString(game.resolve("config").resolve(MysticMixinConfig.FILE_NAME), "[mixin.experimental]\nenabled = true\n");
        packs(game, "{\"v\":1}");
        String first = start(game);
        // On the first start nothing is recorded yet, so the folder pack is read from disk and
        // shows version 1.
        assertTrue(first.contains("PACK folder foldermod {foldermod:lang/en_us.json={\"v\":1}} {\"v\":1}"), first);
        // Three lines means each pack reported exactly one namespace.
        assertEquals(3, first.lines().count(), first);
        assertTrue(Files.isRegularFile(game.resolve("mysticmonstrosityfixes_cache/boot-resources.bin")));

        // New text under the same stamps for the zip (same size and time) and vanilla (fixed stamp).
        // The folder's files change under a root whose own time is kept, and the folder is read again.
        Path zip = game.resolve("packs/zip.zip");
        Path folder = game.resolve("packs/folder");
        // Both times are read before the rewrite so they can be put back afterwards, leaving the
        // stamps the cache compares unchanged.
        FileTime zipTime = Files.getLastModifiedTime(zip);
        FileTime folderTime = Files.getLastModifiedTime(folder);
        packs(game, "{\"v\":2}");
        // The extra file shows that the folder's listing, not just its file content, is rebuilt on
        // the second start.
        Files.writeString(folder.resolve("assets/foldermod/lang/de_de.json"), "{}");
        Files.setLastModifiedTime(zip, zipTime);
        Files.setLastModifiedTime(folder, folderTime);
        String second = start(game);
        // The folder reports the new text and the new de_de.json, so it was read from disk again.
        assertTrue(second.contains("PACK folder foldermod {foldermod:lang/de_de.json={}, foldermod:lang/en_us.json={\"v\":2}} {\"v\":2}"), second);
        // The zip and vanilla packs still report version 1 although disk now holds version 2, so
        // their answers came from what the first start recorded.
        assertTrue(second.contains("PACK zip zipmod {zipmod:lang/en_us.json={\"v\":1}} {\"v\":1}"), second);
        assertTrue(second.contains("PACK vanilla minecraft {minecraft:lang/en_us.json={\"v\":1}} {\"v\":1}"), second);
    }

    @Test
    void packsOfAWorldAreNeitherServedNorRecorded(@TempDir Path dir) throws Exception {
        ResourceLocation id = new ResourceLocation("worldmod", "lang/en_us.json");
        // Both roots are built and read in this JVM, so a read is the only thing that could have
        // recorded either pack.
        for (Path root : List.of(dir.resolve("packs/kept"), dir.resolve("saves/world/datapacks/own"))) {
            Files.createDirectories(root.resolve("assets/worldmod/lang"));
            Files.writeString(root.resolve("assets/worldmod/lang/en_us.json"), "{}");
            read(new PathPackResources("p", root, false).getResource(PackType.CLIENT_RESOURCES, id));
        }
        // Each pack's newest file is its en_us.json, written last.
        String kept = dir.resolve("packs/kept") + ":" + Files.getLastModifiedTime(dir.resolve("packs/kept/assets/worldmod/lang/en_us.json")).toMillis();
        String world = dir.resolve("saves/world/datapacks/own") + ":" + Files.getLastModifiedTime(dir.resolve("saves/world/datapacks/own/assets/worldmod/lang/en_us.json")).toMillis();
        // The pack under packs has an entry after being read once.
        assertTrue(BootResourceCache.peek(BootResourceCache.packStamp("p", kept), PackType.CLIENT_RESOURCES, id) != null);
        // The pack under saves/world/datapacks was read the same way but has no entry.
        assertEquals(null, BootResourceCache.peek(BootResourceCache.packStamp("p", world), PackType.CLIENT_RESOURCES, id));
    }
}
