/*
 * A Mixin accessor that writes an EntityType's category. @Mutable removes the final flag so the
 * assignment is accepted at runtime, and nothing here reads the field back.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Setter for an entity type's final category field. Used by IllageProjectileCategoryFix. */
@Mixin(EntityType.class)
public interface EntityTypeCategoryAccessor {
    @Accessor("category")
    @Mutable
    void mysticmonstrosityfixes$setCategory(MobCategory category);
}
