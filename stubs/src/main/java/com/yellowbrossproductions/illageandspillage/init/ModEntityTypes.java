// Stand-in for Illage and Spillage's ModEntityTypes: the thrown axe and bone, registered as monsters.
package com.yellowbrossproductions.illageandspillage.init;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.RegistryObject;

public final class ModEntityTypes {
    public static final RegistryObject<EntityType<Entity>> Axe = RegistryObject.of(new EntityType<>(MobCategory.MONSTER));
    public static final RegistryObject<EntityType<Entity>> Bone = RegistryObject.of(new EntityType<>(MobCategory.MONSTER));
}
