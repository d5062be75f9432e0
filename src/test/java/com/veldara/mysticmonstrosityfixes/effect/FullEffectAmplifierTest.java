/*
 * Sends a mob effect with amplifier 200, which is above the 127 that a signed byte holds, through
 * a write into a buffer and a read back into a new packet. It then handles that packet on a client
 * listener and expects the entity to carry the same amplifier and duration.
 */
package com.veldara.mysticmonstrosityfixes.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

class FullEffectAmplifierTest {
    @Test
    void amplifierAbove127ReachesTheClientWhole() {
        MobEffect strength = new MobEffect();
        ClientLevel level = new ClientLevel();
        LivingEntity entity = new LivingEntity(level) {
        };
        // The entity is added under its own id so the packet handler can find it by the id the
        // packet carries.
        level.addEntity(entity.m_19879_(), entity);

        FriendlyByteBuf buf = new FriendlyByteBuf();
        new ClientboundUpdateMobEffectPacket(entity.m_19879_(), new MobEffectInstance(strength, 600, 200)).write(buf);
        // The packet built from the buffer reads only what write put there, so any narrowing of
        // the amplifier in transit would show up as a value other than 200.
        new ClientPacketListener(new Connection(), level).handleUpdateMobEffect(new ClientboundUpdateMobEffectPacket(buf));

        assertEquals(200, entity.m_21124_(strength).m_19564_());
        assertEquals(600, entity.m_21124_(strength).m_19557_());
    }
}
