// Stand-in for Minecraft's GuiEventListener: only the type the mod names.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
}
