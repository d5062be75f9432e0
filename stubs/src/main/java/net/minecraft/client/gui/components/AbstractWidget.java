// Stand-in for Minecraft's AbstractWidget: only the members the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.components.events.GuiEventListener;

public abstract class AbstractWidget implements GuiEventListener {
    /** active */
    public boolean f_93623_ = true;
}
