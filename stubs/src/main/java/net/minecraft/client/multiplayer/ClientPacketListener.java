// Stand-in for Minecraft's ClientPacketListener: only the members the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class ClientPacketListener {
    /** connection */
    private final Connection f_104885_;
    private ClientLevel level;

    public ClientPacketListener(Connection connection) {
        this.f_104885_ = connection;
    }

    /** As after the login packet: the client's level is set. */
    public ClientPacketListener(Connection connection, ClientLevel level) {
        this(connection);
        this.level = level;
    }

    /** getConnection */
    public Connection m_104910_() {
        return f_104885_;
    }

    /** Called by the connection once it has closed: the client leaves the world. */
    public void onDisconnect(Component reason) {
        Minecraft.m_91087_().clearLevel(null);
    }

    public void handleUpdateMobEffect(ClientboundUpdateMobEffectPacket packet) {
        // Runs on the calling thread here; Minecraft first hands the packet to the main thread
        // through PacketUtils.ensureRunningOnSameThread.
        Entity entity = this.level.m_6815_(packet.getEntityId());
        if (entity instanceof LivingEntity living) {
            MobEffect effect = packet.getEffect();
            if (effect != null) {
                MobEffectInstance instance = new MobEffectInstance(effect, packet.getEffectDurationTicks(),
                        packet.getEffectAmplifier());
                living.forceAddEffect(instance, null);
            }
        }
    }
}
