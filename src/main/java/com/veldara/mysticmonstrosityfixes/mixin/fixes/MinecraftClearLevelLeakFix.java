/*
 * Hooks Minecraft.clearLevel at its start and at its return to drop references held past the end
 * of a session. At the start it records the current player and connection in static weak
 * references; at return it reads them back, clears both statics, asks the connection and then the
 * player to clear their connection references through the leak-clearer interfaces, and finally
 * calls MultiplayerSessionLeakCleanup.onLevelCleared. Weak references keep the statics themselves
 * from holding these objects.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.veldara.mysticmonstrosityfixes.leaks.ClientNetworkConnectionClearer;
import com.veldara.mysticmonstrosityfixes.leaks.LocalPlayerConnectionClearer;
import com.veldara.mysticmonstrosityfixes.leaks.MultiplayerSessionLeakCleanup;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftClearLevelLeakFix {
    @Unique
    private static WeakReference<LocalPlayer> mmf$closingPlayer;

    @Unique
    private static WeakReference<ClientPacketListener> mmf$closingConnection;

    @Inject(method = "clearLevel(Lnet/minecraft/client/gui/screens/Screen;)V", at = @At("HEAD"))
    private void mmf$captureClosingPlayer(CallbackInfo ci) {
        Minecraft minecraft = (Minecraft) (Object) this;
        // Captured before clearLevel runs, so the objects cleared later are the ones present when
        // it was called.
        mmf$closingPlayer = new WeakReference<>(minecraft.f_91074_);
        mmf$closingConnection = new WeakReference<>(minecraft.m_91403_());
    }

    @Inject(method = "clearLevel(Lnet/minecraft/client/gui/screens/Screen;)V", at = @At("RETURN"))
    private void mmf$clearStaticSessionCaches(CallbackInfo ci) {
        // A never-set or already collected reference yields null, and the instanceof check then
        // skips the call.
        ClientPacketListener connection = mmf$closingConnection != null ? mmf$closingConnection.get() : null;
        mmf$closingConnection = null;
        if (connection instanceof ClientNetworkConnectionClearer connectionClearer)
            connectionClearer.mmf$clearNetworkConnection();

        LocalPlayer player = mmf$closingPlayer != null ? mmf$closingPlayer.get() : null;
        mmf$closingPlayer = null;
        if (player instanceof LocalPlayerConnectionClearer playerConnectionClearer)
            playerConnectionClearer.mmf$clearConnection();

        MultiplayerSessionLeakCleanup.onLevelCleared();
    }
}
