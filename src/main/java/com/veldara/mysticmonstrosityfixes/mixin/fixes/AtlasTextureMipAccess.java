/*
 * Getter-only Mixin accessors on TextureAtlas for four private fields, named as they stand: a
 * sprite map keyed by ResourceLocation and three ints.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The atlas's sprites, size and mip level, read by AtlasViewerMipLevelsFix.
 */
@Mixin(TextureAtlas.class)
public interface AtlasTextureMipAccess {
    /**
     * The accessor returns the field itself, not a copy, so changing the map changes the atlas.
     */
    @Accessor("f_118264_")
    Map<ResourceLocation, TextureAtlasSprite> mmf$texturesByName();

    @Accessor("f_276072_")
    int mmf$mipLevel();

    @Accessor("f_276067_")
    int mmf$width();

    @Accessor("f_276070_")
    int mmf$height();
}
