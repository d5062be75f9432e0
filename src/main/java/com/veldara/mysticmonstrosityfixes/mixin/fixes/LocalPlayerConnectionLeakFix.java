/*
 * Adds mmf$clearConnection to LocalPlayer, which sets its final f_108617_ field to null (@Mutable
 * allows the write). MinecraftClearLevelLeakFix calls it on the player captured when clearLevel
 * starts.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.veldara.mysticmonstrosityfixes.leaks.LocalPlayerConnectionClearer;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(LocalPlayer.class)
public abstract class LocalPlayerConnectionLeakFix implements LocalPlayerConnectionClearer {
    @Shadow @Final @Mutable public ClientPacketListener f_108617_;

    @Override
    public void mmf$clearConnection() {
        this.f_108617_ = null;
    }
}
