// Stand-in for Faktocraft's client setup: only the members the mod calls.
package com.faktocraft.client;

import com.faktocraft.client.model.CoverBakedModel;
import com.faktocraft.common.cover.CoverSupport;

import java.util.ArrayList;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class FaktocraftClient {
    /** Walks every baked model and wraps those of coverable blocks. */
    @SubscribeEvent
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        Map<ResourceLocation, BakedModel> models = event.getModels();
        for (ResourceLocation location : new ArrayList<>(models.keySet())) {
            if (!(location instanceof ModelResourceLocation)) continue;
            Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(location.m_135827_(), location.m_135815_()));
            if (block != null && CoverSupport.isCoverable(block)) {
                models.put(location, new CoverBakedModel(models.get(location), false));
            }
        }
    }
}
