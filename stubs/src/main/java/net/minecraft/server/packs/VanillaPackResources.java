// Stand-in for Minecraft's VanillaPackResources: the game's own assets and data from one folder.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public class VanillaPackResources implements PackResources {
    private final Set<String> namespaces;
    private final Path root;

    public VanillaPackResources(Set<String> namespaces, Path root) {
        this.namespaces = namespaces;
        this.root = root;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
        return PathPackResources.file(root.resolve(type.m_10305_()).resolve(id.m_135827_()).resolve(id.m_135815_()));
    }

    @Override
    public void listResources(PackType type, String namespace, String prefix, ResourceOutput output) {
        PathPackResources.listPath(namespace, root.resolve(type.m_10305_()).resolve(namespace), prefix, output);
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        return namespaces;
    }

    @Override
    public String m_5542_() {
        return "vanilla";
    }

    @Override
    public void close() {
    }
}
