// Stand-in for Mojang's Window: the GUI scale computed from the framebuffer size.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int framebufferWidth;
    private final int framebufferHeight;

    public Window(int framebufferWidth, int framebufferHeight) {
        this.framebufferWidth = framebufferWidth;
        this.framebufferHeight = framebufferHeight;
    }

    /** calculateScale: the largest scale up to guiScale (0 = auto) that keeps 320x240; even with forced unicode. */
    public int m_85385_(int guiScale, boolean forceUnicode) {
        int scale = 1;
        while (scale != guiScale && scale < framebufferWidth && scale < framebufferHeight
                && framebufferWidth / (scale + 1) >= 320 && framebufferHeight / (scale + 1) >= 240) {
            scale++;
        }
        if (forceUnicode && scale % 2 != 0) {
            scale++;
        }
        return scale;
    }

    /** getGuiScaledWidth (scale 1 here) */
    public int m_85445_() {
        return framebufferWidth;
    }

    /** getGuiScaledHeight (scale 1 here) */
    public int m_85446_() {
        return framebufferHeight;
    }
}
