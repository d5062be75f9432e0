// Stand-in for Minecraft's PackResources: only the members the mod calls.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    /** The file's contents, or null when the pack lacks it. */
    IoSupplier<InputStream> getResource(PackType type, ResourceLocation id);

    /** Every file of the namespace under the path prefix. */
    void listResources(PackType type, String namespace, String prefix, ResourceOutput output);

    Set<String> getNamespaces(PackType type);

    /** packId */
    String m_5542_();

    @Override
    void close();

    @FunctionalInterface
    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> {
    }
}
