// Stand-in for Minecraft's Screen: only the members the mod calls. Laying out posts Forge's init event.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class Screen {
    private final List<GuiEventListener> children = new ArrayList<>();

    /** init(Minecraft, width, height): lays the screen out anew. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        // Unlike Forge's Screen, this ignores minecraft, width and height and posts no Init.Pre
        // event.
        children.clear();
        m_7856_();
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, children));
    }

    /** init: adds the widgets. */
    protected void m_7856_() {
    }

    /** addRenderableWidget */
    protected <T extends GuiEventListener> T m_142416_(T widget) {
        children.add(widget);
        return widget;
    }

    /** render */
    public void render(int mouseX, int mouseY, float partialTick) {
    }

    /** removed */
    public void m_7861_() {
    }
}
