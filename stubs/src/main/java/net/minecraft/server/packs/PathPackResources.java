// Stand-in for Minecraft's PathPackResources: a folder pack.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources extends AbstractPackResources {
    private final Path root;

    public PathPackResources(String name, Path root, boolean isBuiltin) {
        super(name);
        this.root = root;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
        // The path is resolved as given, while Minecraft first splits it into segments and checks
        // them.
        return file(root.resolve(type.m_10305_()).resolve(id.m_135827_()).resolve(id.m_135815_()));
    }

    @Override
    public void listResources(PackType type, String namespace, String prefix, ResourceOutput output) {
        listPath(namespace, root.resolve(type.m_10305_()).resolve(namespace), prefix, output);
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new HashSet<>();
        try (Stream<Path> dirs = Files.list(root.resolve(type.m_10305_()))) {
            dirs.filter(Files::isDirectory).forEach(dir -> namespaces.add(dir.getFileName().toString()));
        } catch (IOException ignored) {
        }
        return namespaces;
    }

    /** Every regular file under namespaceRoot/prefix, named relative to namespaceRoot. */
    public static void listPath(String namespace, Path namespaceRoot, String prefix, ResourceOutput output) {
        Path start = namespaceRoot.resolve(prefix);
        if (!Files.isDirectory(start)) {
            return;
        }
        try (Stream<Path> files = Files.walk(start)) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> {
                String path = namespaceRoot.relativize(file).toString().replace('\\', '/');
                output.accept(new ResourceLocation(namespace, path), () -> Files.newInputStream(file));
            });
        } catch (IOException exception) {
            // A listing failure throws here, where Minecraft logs it and goes on.
            throw new UncheckedIOException(exception);
        }
    }

    static IoSupplier<InputStream> file(Path file) {
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Override
    public void close() {
    }
}
