/*
 * Lets zip, directory and vanilla pack resources answer namespace sets, directory listings and
 * file bytes from BootResourceCache, and records what the pack itself produces when the cache has
 * no answer. Every hook first computes a stamp for the pack, and a null stamp (a world-owned pack
 * or an unreadable folder) makes it do nothing. HEAD hooks serve cached data and cancel the target
 * method, so the RETURN hooks below only run on a miss. File bytes are captured lazily: the
 * supplier handed out reads the pack's stream once on first use, stores the bytes, and then
 * replays them from memory.
 */
package com.veldara.mysticmonstrosityfixes.mixin.experimental.bootcache;

import com.veldara.mysticmonstrosityfixes.BootResourceCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.server.packs.resources.IoSupplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Serves namespaces, listings and file contents from the boot cache,
 * and records what the pack lists and reads into it.
 * (Be aware, nothing is served or recorded for world-owned packs.)
 */
@Mixin({FilePackResources.class, PathPackResources.class, VanillaPackResources.class})
public abstract class BootResourceCacheMixin {
    // A non-null cached set replaces the pack's answer and skips its scan. A miss lets the pack
    // compute the set, and the RETURN hook below stores it.
    @Inject(method = "getNamespaces", at = @At("HEAD"), cancellable = true)
    private void mysticmonstrosityfixes$serveNamespaces(PackType type, CallbackInfoReturnable<Set<String>> callback) {
        String stamp = mysticmonstrosityfixes$stamp();
        if (stamp == null) return;
        Set<String> names = BootResourceCache.namespaces(stamp, type);
        if (names != null) callback.setReturnValue(names);
    }

    // Reached only when the HEAD hook did not serve a set, so the stored set is the one the pack
    // just computed.
    @Inject(method = "getNamespaces", at = @At("RETURN"))
    private void mysticmonstrosityfixes$storeNamespaces(PackType type, CallbackInfoReturnable<Set<String>> callback) {
        String stamp = mysticmonstrosityfixes$stamp();
        if (stamp != null && callback.getReturnValue() != null) {
            BootResourceCache.storeNamespaces(stamp, type, callback.getReturnValue());
        }
    }

    // When serveListing can replay this type, namespace and prefix, it feeds output itself and
    // returns true, and the pack's own directory scan is cancelled.
    @Inject(method = "listResources", at = @At("HEAD"), cancellable = true)
    private void mysticmonstrosityfixes$serveListing(PackType type, String namespace, String prefix,
                                                     PackResources.ResourceOutput output, CallbackInfo callback) {
        String stamp = mysticmonstrosityfixes$stamp();
        if (stamp != null && BootResourceCache.serveListing(stamp, type, namespace, prefix, output)) {
            callback.cancel();
        }
    }

    // Swaps the output argument for a wrapper, so every resource the pack's scan emits is noted in
    // the listing that beginListing opens for this stamp, type, namespace and prefix.
    @ModifyVariable(
            method = "listResources", at = @At("HEAD"), argsOnly = true)
    private PackResources.ResourceOutput mysticmonstrosityfixes$recordListing(
            PackResources.ResourceOutput output, PackType type, String namespace, String prefix,
            PackResources.ResourceOutput captured) {
        String stamp = mysticmonstrosityfixes$stamp();
        if (stamp == null) return output;
        BootResourceCache.beginListing(stamp, type, namespace, prefix);
        // Every id is noted, but only cacheable ids get a recording supplier. The rest pass the
        // pack's supplier through unchanged.
        return (id, supplier) -> {
            BootResourceCache.noteListed(id);
            if (!BootResourceCache.cacheable(id)) {
                output.accept(id, supplier);
                return;
            }
            // Bytes are recorded only if the consumer actually opens the supplier, so files that
            // are listed but never read are not stored.
            output.accept(id, mysticmonstrosityfixes$remember(stamp, type, id, supplier));
        };
    }

    @Inject(method = "listResources", at = @At("RETURN"))
    private void mysticmonstrosityfixes$finishListing(PackType type, String namespace, String prefix,
                                                      PackResources.ResourceOutput output, CallbackInfo callback) {
        // There is no stamp check here, so finishListing is called even for packs left out of the
        // cache.
        BootResourceCache.finishListing();
    }

    // On a hit the pack is not opened at all. Each call of the returned supplier makes a new
    // stream over the stored array. Uncacheable ids and misses fall through to the pack.
    @Inject(method = "getResource", at = @At("HEAD"), cancellable = true)
    private void mysticmonstrosityfixes$serveResource(PackType type, ResourceLocation id,
                                                      CallbackInfoReturnable<IoSupplier<InputStream>> callback) {
        String stamp = mysticmonstrosityfixes$stamp();
        if (stamp == null || !BootResourceCache.cacheable(id)) return;
        byte[] data = BootResourceCache.bytes(stamp, type, id);
        if (data != null) callback.setReturnValue(() -> new java.io.ByteArrayInputStream(data));
    }

    @Inject(method = "getResource", at = @At("RETURN"), cancellable = true)
    private void mysticmonstrosityfixes$recordResource(PackType type, ResourceLocation id,
                                                       CallbackInfoReturnable<IoSupplier<InputStream>> callback) {
        String stamp = mysticmonstrosityfixes$stamp();
        IoSupplier<InputStream> original = callback.getReturnValue();
        if (stamp == null || original == null || !BootResourceCache.cacheable(id)) return;
        // If peek already finds bytes for this id, the pack's supplier is returned unwrapped
        // rather than recording them a second time.
        if (BootResourceCache.peek(stamp, type, id) != null) return;
        callback.setReturnValue(mysticmonstrosityfixes$remember(stamp, type, id, original));
    }

    // Wraps a supplier so its stream is read fully once and the bytes are passed to putFile. Every
    // call, the first included, then returns a fresh in-memory stream over the same array. If
    // reading throws, held stays null and putFile is skipped, so the next call tries again.
    private static IoSupplier<InputStream> mysticmonstrosityfixes$remember(String stamp, PackType type,
                                                                           ResourceLocation id,
                                                                           IoSupplier<InputStream> original) {
        // A one-element array gives the lambda a mutable slot, since locals captured by a lambda
        // must be effectively final.
        final byte[][] held = new byte[1][];
        return () -> {
            if (held[0] == null) {
                try (InputStream in = original.m_247737_()) {
                    held[0] = in.readAllBytes();
                }
                BootResourceCache.putFile(stamp, type, id, held[0]);
            }
            return new java.io.ByteArrayInputStream(held[0]);
        };
    }

    // The directory stamp is kept after the first successful walk and reused for the lifetime of
    // this pack instance. Later edits to the folder therefore do not change the stamp this
    // instance reports.
    @Unique
    private String mysticmonstrosityfixes$folderStamp;

    /**
     * Signature for this pack, or null to leave it out of the cache. Zip packs
     * are stamped by size and mtime, directory packs by normalized path and
     * newest mtime within, and the vanilla pack by a fixed tag. Packs owned by a world are
     * left out.
     */
    private String mysticmonstrosityfixes$stamp() {
        String packId = ((PackResources) this).m_5542_();
        if (((Object) this) instanceof FilePackResources) {
            File file = ((FilePackResourcesAccessor) this).mysticmonstrosityfixes$file();
            // worldOwned is checked on every call before any stamp is built, so a world's zip is
            // never served or recorded.
            if (BootResourceCache.worldOwned(file.getAbsolutePath())) return null;
            // Zip stamps are not memoized and are rebuilt from two file attributes on each call.
            // For example, a 2048-byte file with modified time 5000 gives the text "2048:5000", so
            // any change to its size or time changes the stamp.
            return BootResourceCache.packStamp(packId, file.length() + ":" + file.lastModified());
        }
        if (((Object) this) instanceof PathPackResources) {
            Path root = ((PathPackResourcesAccessor) this).mysticmonstrosityfixes$root();
            if (BootResourceCache.worldOwned(root.toAbsolutePath().toString())) return null;
            // The newest modified time in the folder, since an edit in a subfolder leaves the root's
            // own time alone. The folder is walked once per pack.
            if (mysticmonstrosityfixes$folderStamp != null) return mysticmonstrosityfixes$folderStamp;
            // Files.walk includes the root itself, so the result is the largest time among the
            // root and everything below it.
            long modified = 0L;
            // If a modified time cannot be read, the pack is left out of the cache.
            try (Stream<Path> folder = Files.walk(root)) {
                // Adapting the stream's iterator to an Iterable lets a plain loop call
                // getLastModifiedTime, whose checked IOException a forEach lambda could not throw.
                for (Path path : (Iterable<Path>) folder::iterator) {
                    modified = Math.max(modified, Files.getLastModifiedTime(path).toMillis());
                }
            } catch (IOException | UncheckedIOException ignored) {
                // UncheckedIOException is caught as well, because Files.walk reports read errors
                // met during iteration that way. A failed walk is not memoized, so the next call
                // walks again.
                return null;
            }
            // Normalizing the absolute root means a path written with ".." segments yields the
            // same text as its plain form. The stamp is then built from that text, a colon and the
            // newest time.
            return mysticmonstrosityfixes$folderStamp = BootResourceCache.packStamp(packId, root.toAbsolutePath().normalize() + ":" + modified);
        }
        // Neither a zip nor a directory pack, so a constant tag is used and this stamp does not
        // depend on any file time.
        return BootResourceCache.packStamp(packId, "vanilla");
    }
}
