// Stand-in for Minecraft's in-game HUD: the mod only reads it reflectively.
package net.minecraft.client.gui;

public class Gui {
}
