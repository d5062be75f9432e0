/*
 * At the start of begin in the anonymous ParticleRenderType$1, sets the render shader to
 * BlockAtlasPages' terrain particle shader whenever a page array exists. The rest of begin still
 * runs after this hook.
 */
package com.veldara.mysticmonstrosityfixes.mixin.experimental.blockatlas;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.veldara.mysticmonstrosityfixes.BlockAtlasPages;

import net.minecraft.client.renderer.texture.TextureManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.particle.ParticleRenderType$1")
public class BlockAtlasParticleMixin {
    @Inject(method = "begin", at = @At("HEAD"))
    private void mysticmonstrosityfixes$pagedParticleShader(
            BufferBuilder builder,
            TextureManager textureManager,
            CallbackInfo callback
    ) {
        // Use the paged particle shader while the block atlas is a texture array.
        if (BlockAtlasPages.hasArray()) {
            // The shader is given as a method reference rather than a shader instance, and nothing
            // is set when hasArray is false.
            RenderSystem.setShader(BlockAtlasPages::terrainParticleShader);
        }
    }
}
