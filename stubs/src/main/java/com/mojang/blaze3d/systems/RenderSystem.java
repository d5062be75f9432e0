// Stand-in for Mojang's RenderSystem: only the members the mod calls. Texture state is kept and
// recorded, as there is no GL here; the render thread is the one that called initRenderThread.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    /** Recorded calls, e.g. "bindTexture 3". */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();
    private static Thread renderThread;
    private static ShaderInstance shader;
    private static final ResourceLocation[] SHADER_TEXTURES = new ResourceLocation[12];

    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void activeTexture(int texture) {
        CALLS.add("activeTexture " + texture);
        GlStateManager._activeTexture(texture);
    }

    public static void bindTexture(int texture) {
        CALLS.add("bindTexture " + texture);
        GlStateManager._bindTexture(texture);
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        SHADER_TEXTURES[unit] = texture;
    }
}
