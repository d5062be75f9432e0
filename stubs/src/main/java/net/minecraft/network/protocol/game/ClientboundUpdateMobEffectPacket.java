// Stand-in for Minecraft's ClientboundUpdateMobEffectPacket: entity, effect, amplifier (one byte) and duration.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public class ClientboundUpdateMobEffectPacket {
    private final int entityId;
    private final MobEffect effect;
    private final byte effectAmplifier;
    private final int effectDurationTicks;

    public ClientboundUpdateMobEffectPacket(int entityId, MobEffectInstance instance) {
        this.entityId = entityId;
        this.effect = instance.m_19544_();
        this.effectAmplifier = (byte) (instance.m_19564_() & 255);
        this.effectDurationTicks = instance.m_19557_();
    }

    public ClientboundUpdateMobEffectPacket(FriendlyByteBuf buf) {
        this.entityId = buf.m_130242_();
        this.effect = MobEffect.m_19453_(buf.m_130242_());
        this.effectAmplifier = buf.readByte();
        this.effectDurationTicks = buf.m_130242_();
    }

    public void write(FriendlyByteBuf buf) {
        buf.m_130130_(this.entityId);
        buf.m_130130_(MobEffect.m_19459_(this.effect));
        buf.writeByte(this.effectAmplifier);
        // The stub's wire layout ends with the duration, while Minecraft's packet also carries a
        // flags byte.
        buf.m_130130_(this.effectDurationTicks);
    }

    public int getEntityId() {
        return entityId;
    }

    public MobEffect getEffect() {
        return effect;
    }

    public byte getEffectAmplifier() {
        return effectAmplifier;
    }

    public int getEffectDurationTicks() {
        return effectDurationTicks;
    }
}
