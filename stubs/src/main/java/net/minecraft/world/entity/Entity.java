// Stand-in for Minecraft's Entity: only the members the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Entity {
    private Level f_19853_;

    protected Entity(Level level) {
        this.f_19853_ = level;
    }

    /** level */
    public Level m_9236_() {
        return f_19853_;
    }
}
