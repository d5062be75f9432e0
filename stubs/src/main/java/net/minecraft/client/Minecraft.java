// Stand-in for Minecraft's client: only the members the mod calls, Mojang names where mixins select them.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    /** screen */
    public Screen f_91080_;
    /** options */
    public final Options f_91066_ = new Options();
    private final Window window = new Window(1920, 1080);
    /** level */
    public ClientLevel f_91073_;
    /** player */
    public LocalPlayer f_91074_;
    /** gui */
    public final Gui f_91065_ = new Gui();
    /** particleEngine */
    public final ParticleEngine f_91061_ = new ParticleEngine();
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);

    public Minecraft() {
        instance = this;
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** getWindow */
    public Window m_91268_() {
        return window;
    }

    /** isEnforceUnicode */
    public boolean m_91390_() {
        // Always false in this stub; Minecraft returns the force-Unicode-font option.
        return false;
    }

    /** setScreen: the old screen is told it closes (Forge's closing event first), the new one is laid out. */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null && screen != f_91080_) {
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Closing(f_91080_));
            f_91080_.m_7861_();
        }
        // A null screen stays null here; Minecraft puts up the title screen when no level is
        // loaded.
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    /** getConnection: the player's packet listener. */
    public ClientPacketListener m_91403_() {
        return this.f_91074_ == null ? null : this.f_91074_.f_108617_;
    }

    public void setLevel(ClientLevel level) {
        this.f_91073_ = level;
        this.f_91061_.m_107342_(level);
    }

    /** Leaves the world: the level and the player are dropped. */
    public void clearLevel(Screen screen) {
        // The screen argument is ignored here; Minecraft shows it while the world is left.
        this.f_91073_ = null;
        this.f_91061_.m_107342_(null);
        this.f_91074_ = null;
    }

    /** getResourceManager */
    public ResourceManager m_91098_() {
        return resourceManager;
    }
}
