// Stand-in for Avaritia Delight's infinity catalyst cookie: only the members the mod calls. Eating
// it leaves the stack as it was.
package com.committee.nova.avaritia_delight.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class InfinityCatalystCookieItem extends Item {
    public InfinityCatalystCookieItem(Item.Properties properties) {
        super(properties);
    }

    /** finishUsingItem */
    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        return stack;
    }
}
