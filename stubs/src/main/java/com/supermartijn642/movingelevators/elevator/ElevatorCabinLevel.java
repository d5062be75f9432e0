// Stand-in for Moving Elevators' cabin level: the level an elevator cabin's blocks are seen through.
package com.supermartijn642.movingelevators.elevator;

import net.minecraft.world.level.Level;

public class ElevatorCabinLevel {
    private Level level;

    public ElevatorCabinLevel(Level level) {
        this.level = level;
    }
}
