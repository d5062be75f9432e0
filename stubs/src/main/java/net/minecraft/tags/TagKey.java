// Stand-in for Minecraft's TagKey: a tag's name.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

/**
 * Unlike Minecraft's TagKey, no registry is kept, so keys with equal names are equal.
 */
public record TagKey<T>(ResourceLocation location) {
    public static <T> TagKey<T> create(ResourceLocation location) {
        return new TagKey<>(location);
    }
}
