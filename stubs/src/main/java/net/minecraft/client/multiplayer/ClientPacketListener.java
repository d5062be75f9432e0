// Stand-in for Minecraft's ClientPacketListener: only the members the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

public class ClientPacketListener {
    /** connection */
    private final Connection f_104885_;

    public ClientPacketListener(Connection connection) {
        this.f_104885_ = connection;
    }

    /** getConnection */
    public Connection m_104910_() {
        return f_104885_;
    }

    /** Called by the connection once it has closed: the client leaves the world. */
    public void onDisconnect(Component reason) {
        Minecraft.m_91087_().clearLevel(null);
    }
}
