// Stand-in for Forge's HUD overlay registration event, posted on the MOD bus by GuiOverlayManager.init:
// only the register method that a caller needs.
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoadingContext;

public class RegisterGuiOverlaysEvent extends Event {
    private final List<NamedGuiOverlay> overlays;

    public RegisterGuiOverlaysEvent(List<NamedGuiOverlay> overlays) {
        this.overlays = overlays;
    }

    /** Adds an overlay above all others, named in the active mod's namespace. */
    public void registerAboveAll(String id, IGuiOverlay overlay) {
        // Registering the same id twice adds a second entry in this stub, where Forge rejects the
        // duplicate.
        overlays.add(new NamedGuiOverlay(new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), id), overlay));
    }
}
