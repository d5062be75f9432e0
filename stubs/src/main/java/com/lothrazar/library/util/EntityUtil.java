// Stand-in for FLib's EntityUtil: only the members the mod names.
package com.lothrazar.library.util;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public class EntityUtil {
    /** Adds the effect, or, when the entity has it, adds it again with both durations summed. */
    public static void addOrMergePotionEffect(LivingEntity entity, MobEffectInstance newEffect) {
        if (entity.m_21023_(newEffect.m_19544_())) {
            MobEffectInstance current = entity.m_21124_(newEffect.m_19544_());
            entity.m_7292_(new MobEffectInstance(newEffect.m_19544_(), newEffect.m_19557_() + current.m_19557_(),
                    newEffect.m_19564_()));
        } else {
            entity.m_7292_(newEffect);
        }
    }
}
