// Stand-in for Minecraft's LocalPlayer: only the members the mod calls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    /** connection */
    public final ClientPacketListener f_108617_;

    public LocalPlayer(ClientLevel level, ClientPacketListener connection) {
        super(level);
        this.f_108617_ = connection;
    }
}
