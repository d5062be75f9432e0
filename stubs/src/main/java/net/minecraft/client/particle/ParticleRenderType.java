// Stand-in for Minecraft's ParticleRenderType: only the terrain sheet, which the game compiles as the
// anonymous class ParticleRenderType$1 (the particle shader is set by the particle engine before
// begin; begin puts the block atlas on unit 0).
package net.minecraft.client.particle;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.inventory.InventoryMenu;

public interface ParticleRenderType {
    ParticleRenderType TERRAIN_SHEET = new ParticleRenderType() {
        @Override
        public void begin(BufferBuilder builder, TextureManager textureManager) {
            // Minecraft enables blend, sets the default blend function and turns the depth mask on
            // first; this stub leaves that out.
            RenderSystem.setShaderTexture(0, InventoryMenu.f_39692_);
            builder.begin(DefaultVertexFormat.f_85813_);
        }
    };

    void begin(BufferBuilder builder, TextureManager textureManager);
}
