/*
 * Replaces the key-set reads in the split-model baking handler with a set built from the block
 * registry, so that handler walks only the block-state model locations of the registered
 * split-model machines.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.immersiveconvergence.api.client.split.SplitModelHandler;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * In {@code onModifyBakingResult}, replaces the models map's key set with the
 * model locations of every block state of the registered split-model machines,
 * computed from the block registry.
 */
@Mixin(value = SplitModelHandler.class, remap = false)
public class ImmersiveConvergenceBakeFix {

    /**
     * Every Map.keySet call inside onModifyBakingResult is redirected here; the models map
     * receiving the call is not used to build the result.
     */
    @Redirect(method = "onModifyBakingResult", at = @At(value = "INVOKE", target = "Ljava/util/Map;keySet()Ljava/util/Set;"), remap = false)
    private static Set<ResourceLocation> mysticmonstrosityfixes$machineModels(Map<ResourceLocation, BakedModel> models) {
        Set<ResourceLocation> keys = new HashSet<>();
        for (ResourceLocation machineId : SplitModelHandlerAccessor.mysticmonstrosityfixes$machines().keySet()) {
            // Machine ids that are not registered as blocks are skipped before any block lookup is
            // made.
            if (!ForgeRegistries.BLOCKS.containsKey(machineId)) continue;
            Block block = ForgeRegistries.BLOCKS.getValue(machineId);
            if (block == null) continue;
            for (BlockState state : block.m_49965_().m_61056_()) {
                // One model location is added per block state, and the HashSet merges duplicates
                // across states and machines.
                keys.add(BlockModelShaper.m_110895_(state));
            }
        }
        // A new set is returned on every call, so changing it never alters the models map.
        return keys;
    }
}
