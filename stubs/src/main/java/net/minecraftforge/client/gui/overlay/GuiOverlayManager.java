// Stand-in for Forge's GuiOverlayManager: only the members the mod calls. No overlay registration
// event runs here, so the list stays unset, as before Forge's init.
package net.minecraftforge.client.gui.overlay;

import com.google.common.collect.ImmutableList;

public final class GuiOverlayManager {
    private static ImmutableList<NamedGuiOverlay> overlays;

    public static ImmutableList<NamedGuiOverlay> getOverlays() {
        return overlays;
    }
}
