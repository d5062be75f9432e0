/*
 * Carries the amplifier in a unique int field. The instance constructor stores it, write sends it
 * through m_130130_ in place of the first writeByte, and the buffer constructor reads it back
 * through m_130242_ in place of the first readByte. On read, the byte the original code expected
 * still gets the value cast to byte.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.veldara.mysticmonstrosityfixes.effect.FullEffectAmplifierPacket;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.world.effect.MobEffectInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the full int amplifier beside the packet's byte one and sends it as a VarInt in place of
 * the byte, so both sides must have this fix.
 */
@Mixin(ClientboundUpdateMobEffectPacket.class)
public abstract class ClientboundUpdateMobEffectPacketFullAmplifierFix implements FullEffectAmplifierPacket {
    @Unique
    private int mmf$effectAmplifier;

    @Inject(method = "<init>(ILnet/minecraft/world/effect/MobEffectInstance;)V", at = @At("RETURN"))
    private void mmf$keepFullAmplifier(final int entityId, final MobEffectInstance instance, final CallbackInfo ci) {
        // RETURN runs after the original constructor, and the value comes from the same instance
        // that constructor read.
        this.mmf$effectAmplifier = instance.m_19564_();
    }

    /**
     * ordinal = 0 replaces only the first writeByte in write; the amplifier argument handed to it
     * is dropped in favour of the stored int.
     */
    @Redirect(method = "write", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/network/FriendlyByteBuf;writeByte(I)Lnet/minecraft/network/FriendlyByteBuf;", ordinal = 0))
    private FriendlyByteBuf mmf$writeFullAmplifier(final FriendlyByteBuf buf, final int amplifier) {
        return buf.m_130130_(this.mmf$effectAmplifier);
    }

    @Redirect(method = "<init>(Lnet/minecraft/network/FriendlyByteBuf;)V", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/network/FriendlyByteBuf;readByte()B", ordinal = 0))
    private byte mmf$readFullAmplifier(final FriendlyByteBuf buf) {
        // This read must mirror the write above; changing only one side shifts every later field
        // of the packet. Example: 200 is stored whole, and the byte returned is -56.
        this.mmf$effectAmplifier = buf.m_130242_();
        return (byte) this.mmf$effectAmplifier;
    }

    @Override
    public int mmf$getEffectAmplifier() {
        return this.mmf$effectAmplifier;
    }
}
