// Stand-in for Minecraft's BakedModel: the mod only passes models around and wraps them.
package net.minecraft.client.resources.model;

/**
 * Declares nothing here, unlike Minecraft's BakedModel, which supplies quads and render
 * properties.
 */
public interface BakedModel {
}
