/*
 * During entity attribute creation on the mod event bus, sets the mob category of two entity
 * types, found under the field names Axe and Bone, to MISC. The handler returns early unless
 * EntityType implements the category accessor, then resolves each type by reflection through its
 * registry object's get method and writes the category through the accessor. An absent
 * ModEntityTypes class makes the step do nothing, while any other reflective failure ends in an
 * IllegalStateException naming the field.
 */
package com.veldara.mysticmonstrosityfixes.illage;

import com.veldara.mysticmonstrosityfixes.mixin.fixes.EntityTypeCategoryAccessor;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mysticmonstrosityfixes", bus = Mod.EventBusSubscriber.Bus.MOD)
public class IllageProjectileCategoryFix {

    @SubscribeEvent
    public static void onEntityAttributes(EntityAttributeCreationEvent event) {
        // Only possible when the accessor mixin was applied to EntityType
        if (!EntityTypeCategoryAccessor.class.isAssignableFrom(EntityType.class)) {
            return;
        }

        markMisc("Axe");
        markMisc("Bone");
    }

    // Looks the entity type up reflectively so the fix is a no-op when illageandspillage is absent
    private static void markMisc(String fieldName) {
        try {
            Class<?> types = Class.forName("com.yellowbrossproductions.illageandspillage.init.ModEntityTypes");
            Object registryObject = types.getField(fieldName).get(null);
            Object entityType = registryObject.getClass().getMethod("get").invoke(registryObject);
            // A value that is not an EntityType is skipped without error.
            if (entityType instanceof EntityType<?> type) {
                ((EntityTypeCategoryAccessor) type).mysticmonstrosityfixes$setCategory(MobCategory.MISC);
            }
        } catch (ClassNotFoundException ignored) {
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not retag illageandspillage projectile " + fieldName, exception);
        }
    }
}
