// Stand-in for Mojang's RenderSystem: only the members the mod calls. Texture state is kept and
// recorded, as there is no GL here; the render thread is the one that called initRenderThread.
package com.mojang.blaze3d.systems;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RenderSystem {
    /** Recorded calls, e.g. "bindTexture 3". */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();
    private static Thread renderThread;
    private static int boundTexture;

    private RenderSystem() {
    }

    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void activeTexture(int texture) {
        CALLS.add("activeTexture " + texture);
    }

    public static void bindTexture(int texture) {
        boundTexture = texture;
        CALLS.add("bindTexture " + texture);
    }

    public static int boundTexture() {
        return boundTexture;
    }
}
