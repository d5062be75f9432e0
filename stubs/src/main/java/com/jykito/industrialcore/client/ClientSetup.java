// Stand-in for Voltex's client setup: only the members the mod calls.
package com.jykito.industrialcore.client;

import com.jykito.industrialcore.block.custom.cover.Covers;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class ClientSetup {
    /** Wraps every state model of the structural glass and cover host blocks. */
    @SubscribeEvent
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        Map<ResourceLocation, BakedModel> models = event.getModels();
        wrap(models, Covers.GLASS, true);
        wrap(models, Covers.HOSTS, false);
    }

    private static void wrap(Map<ResourceLocation, BakedModel> models, Set<Block> blocks, boolean glass) {
        for (Block block : blocks) {
            for (BlockState state : block.m_49965_().m_61056_()) {
                ModelResourceLocation location = BlockModelShaper.m_110895_(state);
                BakedModel base = models.get(location);
                if (base != null) models.put(location, glass ? new GlassCtmModel(base) : new CoverModel(base));
            }
        }
    }
}
