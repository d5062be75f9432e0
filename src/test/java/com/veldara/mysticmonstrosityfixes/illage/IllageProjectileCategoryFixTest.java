/*
 * Checks that posting an EntityAttributeCreationEvent on the mod event bus changes the category
 * that m_20674_ returns for the thrown axe and bone entity types from MONSTER to MISC.
 */
package com.veldara.mysticmonstrosityfixes.illage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.yellowbrossproductions.illageandspillage.init.ModEntityTypes;

import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.junit.jupiter.api.Test;

class IllageProjectileCategoryFixTest {
    @Test
    void thrownAxeAndBoneBecomeMiscOnAttributeCreation() {
        // Asserting MONSTER before the post shows that the event makes the change, not test setup.
        assertEquals(MobCategory.MONSTER, ModEntityTypes.Axe.get().m_20674_());

        FMLJavaModLoadingContext.get().getModEventBus().post(new EntityAttributeCreationEvent());

        assertEquals(MobCategory.MISC, ModEntityTypes.Axe.get().m_20674_());
        assertEquals(MobCategory.MISC, ModEntityTypes.Bone.get().m_20674_());
    }
}
