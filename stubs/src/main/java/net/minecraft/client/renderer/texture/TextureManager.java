// Stand-in for Minecraft's TextureManager: only handed to a particle render type's begin here.
package net.minecraft.client.renderer.texture;

/**
 * Empty here, unlike Minecraft's TextureManager, which registers, binds and ticks textures.
 */
public class TextureManager {
}
