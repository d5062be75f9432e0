// Stand-in for Minecraft's Player: only the members the mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Abilities abilities = new Abilities();
    /** containerMenu */
    public AbstractContainerMenu f_36096_;

    protected Player(Level level) {
        super(level);
    }

    /** getAbilities */
    public Abilities m_150110_() {
        return abilities;
    }
}
