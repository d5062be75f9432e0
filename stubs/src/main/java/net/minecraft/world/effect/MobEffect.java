// Stand-in for Minecraft's MobEffect: effects numbered in registration order for the network.
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

public class MobEffect {
    private static final List<MobEffect> REGISTRY = new ArrayList<>();

    public MobEffect() {
        synchronized (REGISTRY) {
            // Every constructed effect gets a number here, while in Minecraft an effect gets an id
            // only when it is registered.
            REGISTRY.add(this);
        }
    }

    /** getId */
    public static int m_19459_(MobEffect effect) {
        synchronized (REGISTRY) {
            return REGISTRY.indexOf(effect);
        }
    }

    /** byId */
    public static MobEffect m_19453_(int id) {
        synchronized (REGISTRY) {
            return id >= 0 && id < REGISTRY.size() ? REGISTRY.get(id) : null;
        }
    }

    /** Called when an instance of this effect leaves an entity (the game also hands over the attribute map). */
    public void removeAttributeModifiers(LivingEntity entity, int amplifier) {
    }
}
