// Stand-in for Forge's client hooks: only the members the mod and the stand-ins call.
package net.minecraftforge.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public final class ForgeHooksClient {
    private ForgeHooksClient() {
    }

    /** Draws the open screen between Forge's render events; a cancelled pre event skips it. */
    public static void drawScreen(Screen screen, int mouseX, int mouseY, float partialTick) {
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen))) {
            screen.render(mouseX, mouseY, partialTick);
        }
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen));
    }
}
