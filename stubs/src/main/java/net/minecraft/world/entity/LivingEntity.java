// Stand-in for Minecraft's LivingEntity: its active mob effects.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();

    protected LivingEntity(Level level) {
        super(level);
    }

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    /** getEffect */
    public MobEffectInstance m_21124_(MobEffect effect) {
        return activeEffects.get(effect);
    }

    /** hasEffect */
    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    /** getActiveEffects */
    public Collection<MobEffectInstance> m_21220_() {
        return activeEffects.values();
    }

    /** addEffect: the new instance replaces any current one of the same effect. */
    public boolean m_7292_(MobEffectInstance instance) {
        activeEffects.put(instance.m_19544_(), instance);
        // Always true here, while Minecraft's addEffect can refuse an effect and merges with the
        // current instance instead of replacing it.
        return true;
    }

    public void forceAddEffect(MobEffectInstance instance, Entity source) {
        activeEffects.put(instance.m_19544_(), instance);
    }

    /** removeEffect */
    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) {
            return false;
        }
        onEffectRemoved(removed);
        return true;
    }

    public boolean removeAllEffects() {
        if (m_9236_().f_46443_) {
            return false;
        }
        boolean removed = false;
        for (Iterator<MobEffectInstance> iterator = activeEffects.values().iterator(); iterator.hasNext(); removed = true) {
            MobEffectInstance effect = iterator.next();
            onEffectRemoved(effect);
            iterator.remove();
        }
        return removed;
    }

    protected void onEffectRemoved(MobEffectInstance effect) {
        effect.m_19544_().removeAttributeModifiers(this, effect.m_19564_());
    }
}
