// Stand-in for Forge's IGuiOverlay: the mod only reads overlay fields reflectively.
package net.minecraftforge.client.gui.overlay;

/**
 * Has no render method, unlike Forge's, whose overlays draw through it.
 */
public interface IGuiOverlay {
}
