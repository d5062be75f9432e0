// Stand-in for Minecraft's ClientLevel: only the members the mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<AbstractClientPlayer> f_104566_ = new ArrayList<>();

    public ClientLevel() {
        super(true);
    }

    /** players */
    public List<AbstractClientPlayer> m_6907_() {
        return f_104566_;
    }
}
