/*
 * Replaces the SpriteContents constructor call in SpriteLoader.loadSprite with
 * AtlasDownscaling.create. create receives the same name, frame size, image and animation
 * metadata, and returns the contents the loader keeps.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.mojang.blaze3d.platform.NativeImage;
import com.veldara.mysticmonstrosityfixes.AtlasDownscaling;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Makes each loaded sprite's contents through AtlasDownscaling, which shrinks those matched by an
 * entry.
 */
@Mixin(SpriteLoader.class)
public class AtlasDownscalingFix {
    @Redirect(method = "loadSprite", at = @At(value = "NEW",
            target = "(Lnet/minecraft/resources/ResourceLocation;Lnet/minecraft/client/resources/metadata/animation/FrameSize;Lcom/mojang/blaze3d/platform/NativeImage;Lnet/minecraft/client/resources/metadata/animation/AnimationMetadataSection;)Lnet/minecraft/client/renderer/texture/SpriteContents;"))
    private static SpriteContents mmf$downscale(ResourceLocation name, FrameSize frameSize, NativeImage image,
            AnimationMetadataSection animation) {
        // Every sprite passes through create whether an entry matches it or not. The loader keeps
        // whatever create returns, so a null here would reach it in place of a new object.
        return AtlasDownscaling.create(name, frameSize, image, animation);
    }
}
