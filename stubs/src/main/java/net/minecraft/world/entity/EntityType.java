// Stand-in for Minecraft's EntityType: only its category.
package net.minecraft.world.entity;

import net.minecraft.world.entity.item.ItemEntity;

public class EntityType<T extends Entity> {
    /** ITEM */
    public static final EntityType<ItemEntity> f_20461_ = new EntityType<>(MobCategory.MISC);

    private final MobCategory category;

    public EntityType(MobCategory category) {
        this.category = category;
    }

    /** getCategory */
    public MobCategory m_20674_() {
        return category;
    }
}
