/*
 * Checks mob effect fixes: FLib's addOrMergePotionEffect merging into an existing effect, the same
 * merge when the effect has vanished before its lookup, and removeAllEffects when a removal adds
 * another effect. It also checks that removeAllEffects changes nothing on a client level. The
 * hidden effect chain is read by reflection through hiddenOf.
 */
package com.veldara.mysticmonstrosityfixes.gameplay;

import static org.junit.jupiter.api.Assertions.*;

import com.lothrazar.library.util.EntityUtil;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class MobEffectFixesTest {
    private static LivingEntity living(Level level) {
        // The entity type is null, since these checks only touch the effect map.
        return new LivingEntity(null, level) {
        };
    }

    /**
     * Reads the private hiddenEffect field, so the test can check the hidden effect that the merge
     * keeps.
     */
    private static MobEffectInstance hiddenOf(MobEffectInstance effect) throws ReflectiveOperationException {
        Field hidden = MobEffectInstance.class.getDeclaredField("hiddenEffect");
        hidden.setAccessible(true);
        return (MobEffectInstance) hidden.get(effect);
    }

    @Test
    void flibMergeKeepsHigherAmplifierSumsDurationAndCopiesHiddenChain() throws Exception {
        MobEffect speed = new MobEffect();
        LivingEntity entity = living(new ServerLevel());
        MobEffectInstance hidden = new MobEffectInstance(speed, 400, 0);
        // The existing effect has amplifier 1, duration 200, and a hidden effect with duration
        // 400.
        entity.m_7292_(new MobEffectInstance(speed, 200, 1, false, true, true, hidden, Optional.empty()));

        EntityUtil.addOrMergePotionEffect(entity, new MobEffectInstance(speed, 100, 0));

        MobEffectInstance merged = entity.m_21124_(speed);
        // Merging 100 ticks at amplifier 0 sums the durations to 200 + 100 = 300 and keeps the
        // higher amplifier, 1.
        assertEquals(300, merged.m_19557_());
        assertEquals(1, merged.m_19564_());
        MobEffectInstance keptHidden = hiddenOf(merged);
        // The hidden effect is carried over as a new object with the same 400 ticks, not the
        // original instance.
        assertNotSame(hidden, keptHidden);
        assertEquals(400, keptHidden.m_19557_());
    }

    @Test
    void flibMergeAppliesTheEffectUnchangedWhenItVanishedBeforeTheLookup() {
        MobEffect speed = new MobEffect();
        // The entity still reports the effect at the check, but it is gone by the lookup.
        LivingEntity entity = new LivingEntity(null, new ServerLevel()) {
            // Reporting the effect as present while none is stored makes the later lookup come
            // back empty.
            @Override
            public boolean m_21023_(MobEffect effect) {
                return true;
            }
        };
        MobEffectInstance applied = new MobEffectInstance(speed, 100, 0);

        assertDoesNotThrow(() -> EntityUtil.addOrMergePotionEffect(entity, applied));
        // The merge then adds the given instance itself, untouched.
        assertSame(applied, entity.m_21124_(speed));
    }

    @Test
    void removeAllEffectsSurvivesARemovalThatAddsAnEffect() {
        MobEffect plain = new MobEffect();
        MobEffect follower = new MobEffect();
        // Removing this effect adds follower, so the effect set changes while removeAllEffects is
        // still working through it.
        MobEffect chaining = new MobEffect() {
            @Override
            public void removeAttributeModifiers(LivingEntity entity, int amplifier) {
                entity.m_7292_(new MobEffectInstance(follower, 100, 0));
            }
        };
        LivingEntity entity = living(new ServerLevel());
        entity.m_7292_(new MobEffectInstance(chaining, 100, 0));
        entity.m_7292_(new MobEffectInstance(plain, 100, 0));

        assertTrue(entity.removeAllEffects());
        // Both original effects are gone and only the follower added during removal is left.
        assertEquals(List.of(follower), entity.m_21220_().stream().map(MobEffectInstance::m_19544_).toList());

        LivingEntity onClient = living(new ClientLevel());
        onClient.m_7292_(new MobEffectInstance(plain, 100, 0));
        // On a client level, removeAllEffects returns false and leaves the effect in place.
        assertFalse(onClient.removeAllEffects());
        assertEquals(1, onClient.m_21220_().size());
    }
}
