// Stand-in for Mojang's RenderSystem: only the members the mod calls. Texture calls go on to
// GlStateManager, as there is no GL here; the render thread is the one that called initRenderThread.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private static Thread renderThread;
    private static ShaderInstance shader;

    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void activeTexture(int texture) {
        GlStateManager._activeTexture(texture);
    }

    public static void bindTexture(int texture) {
        GlStateManager._bindTexture(texture);
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    /**
     * This does nothing here, while the game stores the texture's id for that unit (0 to 11) for
     * the shader to bind.
     */
    public static void setShaderTexture(int unit, ResourceLocation texture) {
    }
}
