// Stand-in for Item Collectors' collector block: it faces the inventory it fills.
package com.supermartijn642.itemcollectors;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class CollectorBlock extends Block {
    public static final DirectionProperty DIRECTION = DirectionProperty.m_156018_("direction");

    public CollectorBlock() {
        registerDefaultState(new BlockState(this, Map.of(DIRECTION, Direction.DOWN)));
    }
}
