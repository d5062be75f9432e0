/*
 * Tests MultiplayerSessionLeakCleanup by firing real client steps and checking which session
 * references are cleared afterwards. Each test builds a client level, packet listener and player.
 * It places them in static fields of other mods' classes and in a HUD overlay registered on the
 * mod bus, then disconnects or changes level. The first test expects a disconnect to null every
 * client-side reference, leave a ServerLevel field set, and log nothing. The second shows that the
 * disconnect alone clears per-connection caches even when clearLevel keeps the level. The third
 * shows that a level change prunes only what belongs to the old level.
 */
package com.veldara.mysticmonstrosityfixes.leaks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ishland.fabric.rsls.common.WorldRandomHolder;
import com.legacy.blue_skies.client.audio.ambient.DungeonAmbientSoundHandler;
import com.legacy.blue_skies.client.events.SkiesClientEvents;
import com.lion.graveyard.entities.animation.AnimationPreviewClient;
import com.veldara.mysticmonstrosityfixes.LoggedLines;
import de.mari_023.ae2wtlib.wct.CraftingTerminalHandler;
import dev.norevy.weatherrefind.WeatherEngine;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.Test;

public class MultiplayerSessionLeakCleanupTest {
    /** A mod's HUD overlay, registered as Forge registers overlays, holding the session's level and player. */
    public static class SessionOverlay implements IGuiOverlay {
        /**
         * Nulled by the cleanup once the session ends; the first test asserts both of these fields
         * read null after the disconnect.
         */
        ClientLevel level;
        Player player;
        /**
         * Not a client session type, so it must survive the cleanup untouched; the first test
         * asserts it is still non-null.
         */
        ServerLevel serverLevel = new ServerLevel();

        @SubscribeEvent
        public void register(RegisterGuiOverlaysEvent event) {
            // The test registers this object on the mod bus before calling GuiOverlayManager.init,
            // so the registration event that init posts reaches this handler and the overlay is
            // registered under "session".
            event.registerAboveAll("session", this);
        }
    }

    @Test
    void leavingAServerDropsConnectionsAndSessionCaches() {
        Minecraft minecraft = new Minecraft();
        ClientLevel level = new ClientLevel();
        ClientPacketListener listener = new ClientPacketListener(new Connection());
        LocalPlayer player = new LocalPlayer(level, listener);
        minecraft.setLevel(level);
        minecraft.f_91074_ = player;
        // Each of the following static slots would keep the old level or player reachable after
        // the disconnect; the asserts after the disconnect check every one of them.
        DungeonAmbientSoundHandler ambience = new DungeonAmbientSoundHandler(player);
        SkiesClientEvents.dungeonAmbientSoundHandler = ambience;
        // A random key is enough, because the test expects the whole map to be emptied, not one
        // entry removed.
        CraftingTerminalHandler.players.put(UUID.randomUUID(), new CraftingTerminalHandler());
        WeatherEngine.lastLevel = level;
        SessionOverlay overlay = new SessionOverlay();
        overlay.level = level;
        overlay.player = player;
        FMLJavaModLoadingContext.get().getModEventBus().register(overlay);
        GuiOverlayManager.init();
        // The other mods named by the cleanup are absent: their steps must pass without an error.
        try (LoggedLines errors = new LoggedLines(MultiplayerSessionLeakCleanup.class.getName(), Level.WARN)) {
            // The disconnect starts the cleanup; errors.lines must stay empty, so no step may log
            // at the level LoggedLines was given, even for mods that are not loaded.
            listener.onDisconnect(Component.m_237110_("disconnect.lost"));
            assertEquals(List.of(), errors.lines);
        }

        // After the disconnect, the listener's m_104910_ and the player's f_108617_ must both read
        // null, so neither keeps the Connection alive.
        assertNull(listener.m_104910_());
        assertNull(player.f_108617_);
        assertNull(ambience.player);
        assertTrue(CraftingTerminalHandler.players.isEmpty());
        assertNull(WeatherEngine.lastLevel);
        // Only the overlay's client level and player fields are cleared; serverLevel stays set, so
        // fields of other types are left as they were.
        assertNull(overlay.level);
        assertNull(overlay.player);
        assertNotNull(overlay.serverLevel);
    }

    @Test
    void aClosedConnectionClearsThePerConnectionCachesEvenWhileTheLevelStays() {
        // clearLevel is overridden to do nothing, so the level is never cleared; the disconnect by
        // itself must still drop the ambience handler's player.
        new Minecraft() {
            @Override
            public void clearLevel(Screen screen) {
            }
        };
        ClientPacketListener listener = new ClientPacketListener(new Connection());
        DungeonAmbientSoundHandler ambience = new DungeonAmbientSoundHandler(new LocalPlayer(new ClientLevel(), listener));
        SkiesClientEvents.dungeonAmbientSoundHandler = ambience;

        listener.onDisconnect(Component.m_237110_("disconnect.lost"));

        assertNull(ambience.player);
    }

    @Test
    void changingLevelPrunesCachesAndWorldRandomsOfTheOldLevelOnly() {
        Minecraft minecraft = new Minecraft();
        ClientLevel oldLevel = new ClientLevel();
        ClientLevel newLevel = new ClientLevel();
        minecraft.setLevel(oldLevel);
        WeatherEngine.lastLevel = oldLevel;
        // lastWorld already points at the level being entered, so it must be kept, unlike
        // WeatherEngine.lastLevel, which still points at the old one.
        AnimationPreviewClient.lastWorld = newLevel;
        WorldRandomHolder ofOld = new WorldRandomHolder(() -> oldLevel);
        WorldRandomHolder ofNew = new WorldRandomHolder(() -> newLevel);
        // This supplier returns a String, not a level, so the holder cannot be matched to the old
        // level and must stay in randoms.
        WorldRandomHolder unknown = new WorldRandomHolder(() -> "server");

        // Switching from oldLevel to newLevel triggers the pruning; only ofOld, whose supplier
        // gives the old level, is expected to leave randoms.
        minecraft.setLevel(newLevel);

        assertNull(WeatherEngine.lastLevel);
        assertSame(newLevel, AnimationPreviewClient.lastWorld);
        assertFalse(WorldRandomHolder.randoms.contains(ofOld));
        assertTrue(WorldRandomHolder.randoms.containsAll(List.of(ofNew, unknown)));
    }
}
