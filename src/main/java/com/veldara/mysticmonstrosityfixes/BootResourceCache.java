/*
 * Keeps resource file bytes, directory listings and namespace sets in memory, keyed by pack stamp
 * and pack type, and saves them to one binary file under the game directory so a later start can
 * reuse them. Every public accessor except packStamp, worldOwned, cacheable and the capture
 * methods first calls ensureLoaded. That call reads the saved file once, and only if its stored
 * fingerprint matches a SHA-256 over mod files, resource pack files and the resourcePacks line of
 * options.txt. A listing is recorded per thread through beginListing, then noteListed and putFile
 * for each entry, then finishListing. flush writes everything back whenever anything new was
 * added.
 */
package com.veldara.mysticmonstrosityfixes;

import com.mojang.logging.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

import org.slf4j.Logger;

public final class BootResourceCache {
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * load treats a mismatch in either header value as a cache miss, not an error; VERSION is also
	 * hashed into the fingerprint.
	 */
	private static final int MAGIC = 0x4D4D4631;
	private static final int VERSION = 1;

	/**
	 * MAX_BYTES caps the total cached file bytes at 1 GiB; MAX_FILE caps each file at 8 MiB and
	 * also bounds every string length read back.
	 */
	private static final long MAX_BYTES = 1073741824L;
	private static final int MAX_FILE = 8 * 1024 * 1024;

	/**
	 * FILES is keyed by fileKey, LISTINGS by listKey and NAMESPACES by namespaceKey; each listing
	 * holds paths whose bytes are looked up in FILES.
	 */
	private static final ConcurrentHashMap<String, byte[]> FILES = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<String, String[]> LISTINGS = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<String, String[]> NAMESPACES = new ConcurrentHashMap<>();
	/**
	 * STORED_BYTES counts a file only when its key is first inserted, so duplicate puts never
	 * inflate it.
	 */
	private static final AtomicLong STORED_BYTES = new AtomicLong();
	private static final AtomicInteger REUSED = new AtomicInteger();
	private static final AtomicBoolean CAP_LOGGED = new AtomicBoolean();
	/**
	 * The listing being recorded on this thread, set by beginListing and cleared by finishListing.
	 */
	private static final ThreadLocal<ListingCapture> CAPTURE = new ThreadLocal<>();

	private static volatile boolean ready;
	private static volatile boolean writable = true;
	private static volatile boolean dirty;
	/**
	 * Assigned only inside the synchronized block of ensureLoaded, before ready is set.
	 */
	private static String fingerprint = "";

	private BootResourceCache() {
	}

	/**
	 * Matching is purely by suffix, so "a/b.json" is accepted and "textures/x.png" is not; ".ttf"
	 * counts only under "font/", so "font/x.ttf" passes and "other/x.ttf" fails.
	 */
	public static boolean cacheable(ResourceLocation id) {
		String path = id.m_135815_();
		return path.endsWith(".json")
			|| path.endsWith(".mcmeta")
			|| path.endsWith(".txt")
			|| path.endsWith(".fsh")
			|| path.endsWith(".vsh")
			|| path.endsWith(".glsl")
			|| path.endsWith(".lang")
			|| (path.startsWith("font/") && (path.endsWith(".bin") || path.endsWith(".ttf") || path.endsWith(".otf")));
	}

	public static Set<String> namespaces(String packStamp, PackType type) {
		ensureLoaded();
		String[] names = NAMESPACES.get(namespaceKey(packStamp, type));
		// Null means nothing is stored, which differs from a stored empty set; callers get a fresh
		// copy they may change.
		return names == null ? null : new HashSet<>(List.of(names));
	}

	public static void storeNamespaces(String packStamp, PackType type, Set<String> names) {
		ensureLoaded();
		if (names == null) {
			return;
		}
		// The first set stored for a key wins, and later sets for the same key are ignored without
		// marking the cache dirty.
		if (NAMESPACES.putIfAbsent(namespaceKey(packStamp, type), names.toArray(String[]::new)) == null) {
			dirty = true;
		}
	}

	public static boolean serveListing(String packStamp, PackType type, String namespace, String prefix, PackResources.ResourceOutput output) {
		ensureLoaded();
		String[] paths = LISTINGS.get(listKey(packStamp, type, namespace, prefix));
		if (paths == null) {
			return false;
		}
		// Every file is checked before anything is emitted, so output never receives half a
		// listing; false tells the caller to list the pack itself.
		byte[][] data = new byte[paths.length][];
		for (int i = 0; i < paths.length; i++) {
			byte[] bytes = FILES.get(fileKey(packStamp, type, namespace, paths[i]));
			if (bytes == null) {
				return false;
			}
			data[i] = bytes;
		}
		for (int i = 0; i < paths.length; i++) {
			byte[] bytes = data[i];
			ResourceLocation id = new ResourceLocation(namespace, paths[i]);
			// Each time the supplier is opened it returns a new stream over the same cached array.
			output.accept(id, () -> new ByteArrayInputStream(bytes));
		}
		REUSED.addAndGet(paths.length);
		return true;
	}

	public static void beginListing(String packStamp, PackType type, String namespace, String prefix) {
		CAPTURE.set(new ListingCapture(listKey(packStamp, type, namespace, prefix)));
	}

	public static void noteListed(ResourceLocation id) {
		ListingCapture capture = CAPTURE.get();
		if (capture == null) {
			return;
		}
		// A listed entry that cannot be cached would be missing from a replay, so the whole
		// listing is marked unusable.
		if (!cacheable(id)) {
			capture.complete = false;
			return;
		}
		capture.paths.add(id.m_135815_());
	}

	public static void finishListing() {
		ListingCapture capture = CAPTURE.get();
		// The thread-local is removed before any check, so a capture never leaks into the next
		// listing on this thread.
		CAPTURE.remove();
		if (capture == null) {
			return;
		}
		// Empty listings are not stored, so serveListing keeps returning false for them and the
		// pack is listed again.
		if (!capture.complete || capture.paths.isEmpty()) {
			return;
		}
		if (LISTINGS.putIfAbsent(capture.key, capture.paths.toArray(String[]::new)) == null) {
			dirty = true;
		}
	}

	public static byte[] bytes(String packStamp, PackType type, ResourceLocation id) {
		ensureLoaded();
		byte[] data = peek(packStamp, type, id);
		if (data != null) {
			REUSED.incrementAndGet();
		}
		return data;
	}

	public static byte[] peek(String packStamp, PackType type, ResourceLocation id) {
		ensureLoaded();
		return FILES.get(fileKey(packStamp, type, id.m_135827_(), id.m_135815_()));
	}

	public static void putFile(String packStamp, PackType type, ResourceLocation id, byte[] data) {
		ensureLoaded();
		// Rejecting a file also spoils the current listing, since replaying it would need these
		// bytes.
		if (!writable || data.length > MAX_FILE) {
			ListingCapture capture = CAPTURE.get();
			if (capture != null) {
				capture.complete = false;
			}
			return;
		}
		String key = fileKey(packStamp, type, id.m_135827_(), id.m_135815_());
		// A key already present keeps its first bytes and adds nothing to the count.
		if (FILES.putIfAbsent(key, data) != null) {
			return;
		}
		long total = STORED_BYTES.addAndGet(data.length);
		dirty = true;
		// The file that crosses the cap stays stored: with 1073741000 bytes stored, a 2000-byte
		// file brings the total to 1073743000, over 1073741824, so storing stops after it.
		if (total > MAX_BYTES && CAP_LOGGED.compareAndSet(false, true)) {
			writable = false;
			LOGGER.info("Boot resource cache reached 1 GB of text files and stopped storing more");
		}
	}

	public static void flush() {
		ensureLoaded();
		// Reset on every flush so each log line reports reuse since the previous flush.
		int reused = REUSED.getAndSet(0);
		if (!dirty) {
			if (reused > 0) {
				LOGGER.info("Boot resource cache reused {} stored files", reused);
			}
			return;
		}
		Path dir = FMLPaths.GAMEDIR.get().resolve("mysticmonstrosityfixes_cache");
		Path target = dir.resolve("boot-resources.bin");
		Path temporary = dir.resolve("boot-resources.bin.tmp");
		try {
			Files.createDirectories(dir);
			// Layout: magic, version, fingerprint, namespaces, listings, then a file count
			// followed by key, length and bytes for each file.
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)))) {
				out.writeInt(MAGIC);
				out.writeInt(VERSION);
				writeString(out, fingerprint);
				writeMap(out, NAMESPACES);
				writeMap(out, LISTINGS);
				out.writeInt(FILES.size());
				for (Map.Entry<String, byte[]> entry : FILES.entrySet()) {
					writeString(out, entry.getKey());
					out.writeInt(entry.getValue().length);
					out.write(entry.getValue());
				}
			}
			// Fall back to a plain replace where the file system has no atomic move
			try {
				Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (UnsupportedOperationException | IOException atomicFailure) {
				Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
			}
			// Cleared only after the move succeeds; on an IOException dirty stays set and the next
			// flush tries again.
			dirty = false;
			LOGGER.info("Boot resource cache wrote {} files ({} MB) and reused {} this reload", FILES.size(), STORED_BYTES.get() / (1024 * 1024), reused);
		} catch (IOException error) {
			LOGGER.warn("Boot resource cache could not be saved", error);
		}
	}

	/**
	 * Double-checked locking; ready is volatile, so threads that see it set also see the loaded
	 * maps.
	 */
	private static void ensureLoaded() {
		if (ready) {
			return;
		}
		synchronized (BootResourceCache.class) {
			if (ready) {
				return;
			}
			try {
				fingerprint = fingerprint();
				load(fingerprint);
			} catch (Exception error) {
				LOGGER.warn("Boot resource cache could not be read and will be rebuilt", error);
				FILES.clear();
				LISTINGS.clear();
				NAMESPACES.clear();
				STORED_BYTES.set(0L);
				// A nanoTime hex string has at most 16 digits and never equals the 64-digit
				// computed fingerprint, so the file saved from this state is discarded at the next
				// load.
				fingerprint = Long.toHexString(System.nanoTime());
				dirty = true;
			}
			ready = true;
		}
	}

	/**
	 * A missing file, a wrong header or a fingerprint mismatch leaves the maps empty and dirty; a
	 * read failure partway through propagates to ensureLoaded, which clears whatever was read.
	 */
	private static void load(String expected) throws IOException {
		Path file = FMLPaths.GAMEDIR.get().resolve("mysticmonstrosityfixes_cache").resolve("boot-resources.bin");
		if (!Files.isRegularFile(file)) {
			dirty = true;
			return;
		}
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
			if (in.readInt() != MAGIC || in.readInt() != VERSION) {
				dirty = true;
				return;
			}
			if (!expected.equals(readString(in))) {
				dirty = true;
				return;
			}
			readMap(in, NAMESPACES);
			readMap(in, LISTINGS);
			int files = in.readInt();
			long total = 0L;
			for (int i = 0; i < files; i++) {
				String key = readString(in);
				int length = in.readInt();
				// Checked before allocating, so a corrupt length cannot request a huge array.
				if (length < 0 || length > MAX_FILE) {
					throw new IOException("bad cached file length");
				}
				byte[] data = new byte[length];
				in.readFully(data);
				FILES.put(key, data);
				total += length;
			}
			STORED_BYTES.set(total);
			// A file loaded above the cap keeps its contents but accepts no new files.
			if (total > MAX_BYTES) {
				writable = false;
			}
		}
	}

	/**
	 * Each row is name, size and modification millis, for example "mod.jar:1024:5000"; rows are
	 * sorted so directory order cannot change the hash.
	 */
	private static String fingerprint() throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(new byte[] { (byte) VERSION });
		List<String> rows = new ArrayList<>();
		LoadingModList mods = LoadingModList.get();
		if (mods != null) {
			for (ModFileInfo info : mods.getModFiles()) {
				Path path = info.getFile().getFilePath();
				if (Files.isRegularFile(path)) {
					rows.add(path.getFileName() + ":" + Files.size(path) + ":" + Files.getLastModifiedTime(path).toMillis());
				}
			}
		}
		Path packs = FMLPaths.GAMEDIR.get().resolve("resourcepacks");
		if (Files.isDirectory(packs)) {
			try (Stream<Path> stream = Files.list(packs)) {
				stream.filter(Files::isRegularFile).forEach(pack -> {
					try {
						rows.add(pack.getFileName() + ":" + Files.size(pack) + ":" + Files.getLastModifiedTime(pack).toMillis());
					} catch (IOException ignored) {
						// A pack whose size or time cannot be read still contributes a row, marked
						// ":missing".
						rows.add(pack.getFileName() + ":missing");
					}
				});
			}
		}
		Collections.sort(rows);
		for (String row : rows) {
			digest.update(row.getBytes(StandardCharsets.UTF_8));
		}
		Path options = FMLPaths.GAMEDIR.get().resolve("options.txt");
		if (Files.isRegularFile(options)) {
			// Files.readAllLines decodes as UTF-8 and throws on malformed input; ensureLoaded
			// catches that.
			List<String> lines = Files.readAllLines(options);
			for (String line : lines) {
				if (line.startsWith("resourcePacks:")) {
					digest.update(line.getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		byte[] hash = digest.digest();
		StringBuilder builder = new StringBuilder(hash.length * 2);
		for (byte piece : hash) {
			// Masking with 15 strips sign extension, so byte -91 (0xA5) becomes 'a' then '5'.
			builder.append(Character.forDigit((piece >> 4) & 15, 16));
			builder.append(Character.forDigit(piece & 15, 16));
		}
		return builder.toString();
	}

	/**
	 * Size, then for each entry its key, a value count and the values, in the order readMap
	 * expects.
	 */
	private static void writeMap(DataOutputStream out, ConcurrentHashMap<String, String[]> map) throws IOException {
		out.writeInt(map.size());
		for (Map.Entry<String, String[]> entry : map.entrySet()) {
			writeString(out, entry.getKey());
			String[] values = entry.getValue();
			out.writeInt(values.length);
			for (String value : values) {
				writeString(out, value);
			}
		}
	}

	private static void readMap(DataInputStream in, ConcurrentHashMap<String, String[]> map) throws IOException {
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			String key = readString(in);
			int count = in.readInt();
			String[] values = new String[count];
			for (int j = 0; j < count; j++) {
				values[j] = readString(in);
			}
			map.put(key, values);
		}
	}

	/**
	 * The prefix is the UTF-8 byte count, not the char count.
	 */
	private static void writeString(DataOutputStream out, String value) throws IOException {
		byte[] data = value.getBytes(StandardCharsets.UTF_8);
		out.writeInt(data.length);
		out.write(data);
	}

	private static String readString(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0 || length > MAX_FILE) {
			throw new IOException("bad cached string");
		}
		byte[] data = new byte[length];
		in.readFully(data);
		return new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * Parts are joined with "\n"; listKey and fileKey have the same shape but live in different
	 * maps.
	 */
	private static String namespaceKey(String packStamp, PackType type) {
		return packStamp + "\n" + type.ordinal();
	}

	private static String listKey(String packStamp, PackType type, String namespace, String prefix) {
		return packStamp + "\n" + type.ordinal() + "\n" + namespace + "\n" + prefix;
	}

	private static String fileKey(String packStamp, PackType type, String namespace, String path) {
		return packStamp + "\n" + type.ordinal() + "\n" + namespace + "\n" + path;
	}

	public static String packStamp(String packId, String sourceStamp) {
		return packId + "\n" + sourceStamp;
	}

	/**
	 * Backslashes and case are normalized first, so "C:\Games\Saves\W" becomes "c:/games/saves/w"
	 * and matches "/saves/".
	 */
	public static boolean worldOwned(String path) {
		String normalized = path.replace('\\', '/').toLowerCase(Locale.ROOT);
		return normalized.contains("/saves/") || normalized.contains("/datapacks/");
	}

	private static final class ListingCapture {
		private final String key;
		private final List<String> paths = new ArrayList<>();
		/**
		 * Starts true and only turns false; finishListing stores nothing once it is false.
		 */
		private boolean complete = true;

		private ListingCapture(String key) {
			this.key = key;
		}
	}
}
