/*
 * Replaces the MobEffectInstance construction in handleUpdateMobEffect with one that takes its
 * amplifier from the packet's stored int rather than the value the game passes.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.veldara.mysticmonstrosityfixes.effect.FullEffectAmplifierPacket;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerFullEffectAmplifierFix {
    /**
     * The effect instance gets the packet's full amplifier instead of its byte, which wraps
     * negative above 127.
     */
    @Redirect(method = "handleUpdateMobEffect", at = @At(value = "NEW",
            target = "(Lnet/minecraft/world/effect/MobEffect;II)Lnet/minecraft/world/effect/MobEffectInstance;"))
    private MobEffectInstance mmf$fullAmplifier(final MobEffect effect, final int duration, final int amplifier,
            final ClientboundUpdateMobEffectPacket packet) {
        // The captured packet can be cast to FullEffectAmplifierPacket because the packet mixin
        // implements that interface, and the amplifier argument is ignored. Example: a sent
        // amplifier of 200 arrives here as 200, while the byte path gives -56.
        return new MobEffectInstance(effect, duration, ((FullEffectAmplifierPacket) packet).mmf$getEffectAmplifier());
    }
}
