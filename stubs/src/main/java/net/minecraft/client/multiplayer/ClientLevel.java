// Stand-in for Minecraft's ClientLevel: only the members the mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<AbstractClientPlayer> f_104566_ = new ArrayList<>();
    private final Map<Integer, Entity> entities = new HashMap<>();

    public ClientLevel() {
        super(true);
    }

    /** players */
    public List<AbstractClientPlayer> m_6907_() {
        return f_104566_;
    }

    /**
     * Added players never appear in the players list here, unlike in Minecraft's client level.
     */
    public void addEntity(int id, Entity entity) {
        entities.put(id, entity);
    }

    /** getEntity */
    public Entity m_6815_(int id) {
        return entities.get(id);
    }
}
