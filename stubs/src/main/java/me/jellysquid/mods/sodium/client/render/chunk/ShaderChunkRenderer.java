// Stand-in for Embeddium's chunk renderer: before drawing, the block texture goes on unit 0 for the
// chunk shader's u_BlockTex.
package me.jellysquid.mods.sodium.client.render.chunk;

import com.mojang.blaze3d.platform.GlStateManager;

public class ShaderChunkRenderer {
    public void begin(int blockTexture) {
        GlStateManager._activeTexture(33984);
        GlStateManager._bindTexture(blockTexture);
    }
}
