// Stand-in for Forge's client hooks: only the members the mod and the stand-ins call.
package net.minecraftforge.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public final class ForgeHooksClient {
    /** Draws the open screen between Forge's render events; a cancelled pre event skips it. */
    public static void drawScreen(Screen screen, int mouseX, int mouseY, float partialTick) {
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen))) {
            screen.render(mouseX, mouseY, partialTick);
        }
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen));
    }

    /**
     * A sprite from the sprite's custom loader, or null for the vanilla sprite: the stand-in's
     * sprites carry no Forge texture metadata, so there is never a custom loader.
     */
    public static TextureAtlasSprite loadTextureAtlasSprite(ResourceLocation atlasName, SpriteContents contents,
            int atlasWidth, int atlasHeight, int spriteX, int spriteY, int mipmapLevel) {
        return null;
    }

    /** Forge posts TextureStitchEvent.Post here; nothing in this project listens to it. */
    public static void onTextureStitchedPost(TextureAtlas map) {
    }
}
