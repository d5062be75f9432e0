// Stand-in for Minecraft's BlockModelShaper: only the members the mod calls.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public class BlockModelShaper {
    /** stateToModelLocation: the block's id, with the (here always empty) property string as variant. */
    public static ModelResourceLocation m_110895_(BlockState state) {
        return new ModelResourceLocation(ForgeRegistries.BLOCKS.getKey(state.m_60734_()), "");
    }
}
