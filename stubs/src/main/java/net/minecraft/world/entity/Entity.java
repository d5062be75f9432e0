// Stand-in for Minecraft's Entity: its level, network id, position and Forge's persistent data.
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private Level f_19853_;
    private Vec3 position = new Vec3(0, 0, 0);
    private boolean removed;
    private CompoundTag persistentData;

    protected Entity(Level level) {
        this(null, level);
    }

    protected Entity(EntityType<?> type, Level level) {
        // The type is ignored here, while Minecraft's Entity keeps it for getType.
        this.f_19853_ = level;
    }

    /** getId */
    public int m_19879_() {
        return id;
    }

    /** level */
    public Level m_9236_() {
        return f_19853_;
    }

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    /** position */
    public Vec3 m_20182_() {
        return position;
    }

    /** chunkPosition */
    public ChunkPos m_146902_() {
        return new ChunkPos((int) Math.floor(position.f_82479_) >> 4, (int) Math.floor(position.f_82481_) >> 4);
    }

    /** getBoundingBox: a quarter-block cube standing on the position. */
    public AABB m_20191_() {
        return new AABB(position.f_82479_ - 0.125, position.f_82480_, position.f_82481_ - 0.125,
                position.f_82479_ + 0.125, position.f_82480_ + 0.25, position.f_82481_ + 0.125);
    }

    /** isAlive */
    public boolean m_6084_() {
        // Nothing here sets removed, so every entity stays alive, while in Minecraft removing an
        // entity makes this false.
        return !removed;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }
}
