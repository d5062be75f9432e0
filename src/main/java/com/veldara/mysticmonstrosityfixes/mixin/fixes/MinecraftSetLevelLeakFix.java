/*
 * After Minecraft.setLevel returns, passes the level the local player refers to and the new level
 * to MultiplayerSessionLeakCleanup.onLevelChanged.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.veldara.mysticmonstrosityfixes.leaks.MultiplayerSessionLeakCleanup;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftSetLevelLeakFix {
    @Inject(method = "setLevel(Lnet/minecraft/client/multiplayer/ClientLevel;)V", at = @At("RETURN"))
    private void mmf$clearStaleLevelCaches(ClientLevel level, CallbackInfo ci) {
        Minecraft minecraft = (Minecraft) (Object) this;
        // Read after setLevel has run; with no player the old level passed on is null.
        Player player = minecraft.f_91074_;
        Level oldLevel = player != null ? player.m_9236_() : null;
        MultiplayerSessionLeakCleanup.onLevelChanged(oldLevel, level);
    }
}
