/*
 * Runs at the head of the client model-baking hook and always cancels the original handler, so
 * this method is the handler's full replacement. Hosts are collected from the block registry into
 * a map keyed by namespace and path text. That map is published to FaktocraftCoverHosts.HOSTS and
 * then read again during a second pass over the registry, which wraps the models in place.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.faktocraft.client.FaktocraftClient;
import com.faktocraft.client.model.CoverBakedModel;
import com.faktocraft.client.model.CoverQuads;
import com.faktocraft.common.cover.CoverSupport;
import com.faktocraft.common.registries.ModBlocks;
import com.veldara.mysticmonstrosityfixes.FaktocraftCoverHosts;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces Faktocraft's {@code onModifyBakingResult}: collects every coverable
 * block (and the drilled block) as a cover host, then wraps each of their
 * block-state models in a {@link CoverBakedModel}. When the models map is
 * ModernFix's, only the host list is published.
 */
@Mixin(value = FaktocraftClient.class, remap = false)
public class FaktocraftCoverBakeFix {

    @Inject(method = "onModifyBakingResult", at = @At("HEAD"), cancellable = true, remap = false)
    private static void mysticmonstrosityfixes$bakeCovers(ModelEvent.ModifyBakingResult event, CallbackInfo ci) {
        // Cached cover quads are cleared at the start of each bake, before any host or model is
        // rebuilt.
        CoverQuads.clear();
        // The value is true only for the drilled block and false for other coverable blocks; the
        // wrapper receives it as its second argument.
        Map<String, Boolean> hosts = new HashMap<>();
        for (Block block : ForgeRegistries.BLOCKS) {
            if (block != ModBlocks.DRILLED_BLOCK && !CoverSupport.isCoverable(block)) continue;
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
            // Keys are the id's two parts joined by a colon; blocks without a registry id are
            // skipped.
            if (id != null) hosts.put(id.m_135827_() + ":" + id.m_135815_(), block == ModBlocks.DRILLED_BLOCK);
        }
        // The host map is published before the ModernFix check, so it is set on both paths, even
        // when no model gets wrapped.
        FaktocraftCoverHosts.HOSTS = hosts;

        Map<ResourceLocation, BakedModel> models = event.getModels();
        // The map type is recognised by the package prefix of its class name; for that map the
        // method stops after publishing the hosts and wraps nothing.
        if (models.getClass().getName().startsWith("org.embeddedt.modernfix.")) {
            ci.cancel();
            return;
        }
        for (Block block : ForgeRegistries.BLOCKS) {
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
            if (id == null) continue;
            Boolean drilled = hosts.get(id.m_135827_() + ":" + id.m_135815_());
            // A null lookup means the block is not a host, so its states are left alone.
            if (drilled == null) continue;
            for (BlockState state : block.m_49965_().m_61056_()) {
                ModelResourceLocation mrl = BlockModelShaper.m_110895_(state);
                BakedModel base = models.get(mrl);
                // States with no baked model are skipped, and a model that is already a
                // CoverBakedModel is not wrapped a second time.
                if (base != null && !(base instanceof CoverBakedModel)) {
                    models.put(mrl, new CoverBakedModel(base, drilled));
                }
            }
        }
        // Cancelling here as well keeps the original handler from running after the replacement
        // has wrapped the models.
        ci.cancel();
    }
}
