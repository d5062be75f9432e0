// Stand-in for Immersive Convergence's split-model handler: only the members the mod calls.
package com.immersiveconvergence.api.client.split;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class SplitModelHandler {
    /** Registered split-model machines by block id. */
    public static final Map<ResourceLocation, Object> MACHINES = new HashMap<>();

    /** Walks the model keys and wraps the state models of registered machines. */
    @SubscribeEvent
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        Map<ResourceLocation, BakedModel> models = event.getModels();
        for (ResourceLocation location : models.keySet()) {
            if (!(location instanceof ModelResourceLocation)
                    || !MACHINES.containsKey(new ResourceLocation(location.m_135827_(), location.m_135815_()))) continue;
            BakedModel base = models.get(location);
            if (base != null && !(base instanceof SplitModel)) models.put(location, new SplitModel(base));
        }
    }

    public record SplitModel(BakedModel base) implements BakedModel {
    }
}
