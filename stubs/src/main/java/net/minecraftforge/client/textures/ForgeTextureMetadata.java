// Stand-in for Forge's ForgeTextureMetadata: only the type the mod names.
package net.minecraftforge.client.textures;

public final class ForgeTextureMetadata {
}
