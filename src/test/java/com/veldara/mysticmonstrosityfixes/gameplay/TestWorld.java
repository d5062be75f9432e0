package com.veldara.mysticmonstrosityfixes.gameplay;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A plain living entity for the gameplay fix tests. */
final class TestWorld {
    private TestWorld() {
    }

    static LivingEntity living(Level level) {
        return new LivingEntity(null, level) {
        };
    }
}
