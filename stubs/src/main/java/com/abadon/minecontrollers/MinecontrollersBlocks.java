// Stand-in for Minecontrollers' block registry: its skull blocks and their registration on the skull block entity.
package com.abadon.minecontrollers;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;

public class MinecontrollersBlocks {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final Set<RegistryObject<Block>> skullBlocks = Set.of(RegistryObject.of(new Block()));

    /** Adds the skull blocks to each field of the skull block entity type that will take them. */
    @SuppressWarnings("unchecked")
    public static void registerSkullBlocks() {
        for (Field field : BlockEntityType.class.getDeclaredFields()) {
            try {
                field.setAccessible(true);
                Set<Block> blocks = (Set<Block>) field.get(BlockEntityType.f_58931_);
                for (RegistryObject<Block> skull : skullBlocks) {
                    blocks.add(skull.get());
                }
            } catch (Exception e) {
                LOGGER.error("registerSkullBlocks error", e);
            }
        }
    }
}
