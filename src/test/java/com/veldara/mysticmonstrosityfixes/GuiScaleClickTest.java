/*
 * Sets Client.FINE to several values and checks that a fine setting replaces both the full and the
 * compact automatic scale each time the screen is rebuilt, while other scales pass through.
 */
package com.veldara.mysticmonstrosityfixes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.misanthropy.gui_scale_additions.Client;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** GUI Scale Additions keeps its fine scale when a click rebuilds the screen (mixin.fixes.gui_scale_click). */
class GuiScaleClickTest {
    @Test
    void clickKeepsTheFineScale() {
        Minecraft minecraft = new Minecraft();
        // The 1920x1080 window's automatic scale is 4 (compact form 3).
        Client.FINE.m_231514_(12);
        // With 12 passed to FINE, the automatic scale 4 becomes 1.2.
        assertEquals(1.2, Client.scale(minecraft, 4));
        // Releasing a click rebuilds the screen, which recomputes vanilla's scale again.
        assertEquals(1.2, Client.scale(minecraft, 4));
        // The compact automatic scale 3 gives the same 1.2.
        assertEquals(1.2, Client.scale(minecraft, 3));
        Client.FINE.m_231514_(3);
        assertEquals(0.5, Client.scale(minecraft, 4));
        // A scale vanilla didn't compute is left to GUI Scale Additions.
        assertEquals(2.5, Client.scale(minecraft, 2.5));
        // With 0 passed to FINE, the automatic scale 4 comes back unchanged.
        Client.FINE.m_231514_(0);
        assertEquals(4, Client.scale(minecraft, 4));
    }
}
