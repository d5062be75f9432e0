// Stand-in for Minecraft's FilePackResources: a zip pack.
package net.minecraft.server.packs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public class FilePackResources extends AbstractPackResources {
    private final File file;
    private ZipFile zipFile;

    public FilePackResources(String name, File file, boolean isBuiltin) {
        super(name);
        this.file = file;
    }

    private ZipFile zip() {
        if (zipFile == null) {
            try {
                zipFile = new ZipFile(file);
            } catch (IOException exception) {
                // A zip that fails to open gives null silently and is retried on every call, where
                // Minecraft logs the error and stops retrying that pack.
                return null;
            }
        }
        return zipFile;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
        ZipFile zip = zip();
        if (zip == null) {
            return null;
        }
        ZipEntry entry = zip.getEntry(type.m_10305_() + "/" + id.m_135827_() + "/" + id.m_135815_());
        return entry == null ? null : () -> zip.getInputStream(entry);
    }

    @Override
    public void listResources(PackType type, String namespace, String prefix, ResourceOutput output) {
        ZipFile zip = zip();
        if (zip == null) {
            return;
        }
        String root = type.m_10305_() + "/" + namespace + "/";
        String start = root + prefix + "/";
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory() && entry.getName().startsWith(start)) {
                output.accept(new ResourceLocation(namespace, entry.getName().substring(root.length())),
                        () -> zip.getInputStream(entry));
            }
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new HashSet<>();
        ZipFile zip = zip();
        if (zip == null) {
            return namespaces;
        }
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            String[] parts = entries.nextElement().getName().split("/");
            if (parts.length >= 3 && parts[0].equals(type.m_10305_())) {
                namespaces.add(parts[1]);
            }
        }
        return namespaces;
    }

    @Override
    public void close() {
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException ignored) {
            }
            zipFile = null;
        }
    }
}
