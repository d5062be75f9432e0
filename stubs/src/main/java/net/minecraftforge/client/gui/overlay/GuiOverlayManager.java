// Stand-in for Forge's GuiOverlayManager: only the members the mod calls. The loader stand-in calls
// init on the client, as Forge does at start; until then the list stays unset.
package net.minecraftforge.client.gui.overlay;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class GuiOverlayManager {
    private static ImmutableList<NamedGuiOverlay> overlays;

    public static ImmutableList<NamedGuiOverlay> getOverlays() {
        return overlays;
    }

    /** Posts the overlay registration event on the MOD bus and keeps what was registered. */
    public static void init() {
        // The list starts empty, so it holds only mod overlays, while Forge adds the vanilla
        // overlays before posting the event.
        List<NamedGuiOverlay> registered = new ArrayList<>();
        FMLJavaModLoadingContext.get().getModEventBus().post(new RegisterGuiOverlaysEvent(registered));
        overlays = ImmutableList.copyOf(registered);
    }
}
