/*
 * Adds two things to ClientPacketListener. The first is a hook at the start of onDisconnect that
 * calls MultiplayerSessionLeakCleanup.onConnectionClosed. The second is the clearer interface,
 * whose method sets the listener's Connection field to null.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.veldara.mysticmonstrosityfixes.leaks.ClientNetworkConnectionClearer;
import com.veldara.mysticmonstrosityfixes.leaks.MultiplayerSessionLeakCleanup;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerConnectionLeakFix implements ClientNetworkConnectionClearer {
    @Shadow @Final @Mutable private Connection f_104885_;

    /** Clears the per-connection caches as soon as the connection has closed. */
    @Inject(method = "onDisconnect(Lnet/minecraft/network/chat/Component;)V", at = @At("HEAD"))
    private void mmf$clearConnectionCaches(Component reason, CallbackInfo ci) {
        // HEAD runs the cleanup before the rest of onDisconnect, whatever reason is given.
        MultiplayerSessionLeakCleanup.onConnectionClosed();
    }

    /** Drops the listener's reference to its connection. */
    @Override
    public void mmf$clearNetworkConnection() {
        this.f_104885_ = null;
    }
}
