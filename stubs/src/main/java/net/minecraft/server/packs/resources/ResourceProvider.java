// Stand-in for Minecraft's ResourceProvider: only the members the mod calls.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceProvider {
    /** getResource */
    Optional<Resource> m_213713_(ResourceLocation id);
}
