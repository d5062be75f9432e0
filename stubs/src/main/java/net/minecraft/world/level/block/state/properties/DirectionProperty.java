// Stand-in for Minecraft's DirectionProperty: a block state's facing.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class DirectionProperty extends Property<Direction> {
    /**
     * Keeps only the name, unlike Minecraft's, which also lists the allowed directions.
     */
    protected DirectionProperty(String name) {
        super(name);
    }

    /** create */
    public static DirectionProperty m_156018_(String name) {
        return new DirectionProperty(name);
    }
}
