/*
 * Gives static access to TextureAtlasSprite's constructor, forwarding a ResourceLocation, the
 * SpriteContents and four ints in the declared order.
 */
package com.veldara.mysticmonstrosityfixes.mixin.experimental.blockatlas;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(TextureAtlasSprite.class)
public interface TextureAtlasSpriteInvoker {
    @Invoker("<init>")
    static TextureAtlasSprite mysticmonstrosityfixes$create(
            ResourceLocation atlas,
            SpriteContents contents,
            int atlasWidth,
            int atlasHeight,
            int x,
            int y
    ) {
        // Mixin replaces this body when the invoker is applied, so the error is only reached if it
        // was not.
        throw new AssertionError();
    }
}
