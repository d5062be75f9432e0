/*
 * Posts ModelEvent.ModifyBakingResult on the mod bus to check how the model-bake handlers of other
 * mods treat the baked-model map. The map is either a plain HashMap filled up front or a
 * DynamicBakedModelProvider that bakes a model only when asked for it. registerMods adds test
 * blocks to each mod's host sets and registers the handler classes once for all tests.
 * modernFixModels records every location its loader bakes in BAKED, which lets a test prove a
 * model was never baked eagerly. The tests check that cover, glass and split wrappers reach only
 * their own blocks. They also check that iteration and replaceAll on an emulated registry touch
 * only the mod's own models and models already loaded.
 */
package com.veldara.mysticmonstrosityfixes.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.faktocraft.client.FaktocraftClient;
import com.faktocraft.client.model.CoverBakedModel;
import com.faktocraft.common.cover.CoverSupport;
import com.faktocraft.common.registries.ModBlocks;
import com.immersiveconvergence.api.client.split.SplitModelHandler;
import com.jykito.industrialcore.block.custom.cover.Covers;
import com.jykito.industrialcore.client.ClientSetup;
import com.jykito.industrialcore.client.CoverModel;
import com.jykito.industrialcore.client.GlassCtmModel;
import com.veldara.mysticmonstrosityfixes.FaktocraftCoverHosts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;

import org.embeddedt.modernfix.dynamicresources.DynamicBakedModelProvider;
import org.embeddedt.modernfix.forge.dynresources.ModelBakeEventHelper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The bake event as the other mods' handlers see it, on the MOD bus. */
public class ModelBakeFixesTest {
    /**
     * Registered under a namespace that no handler claims, so its model must come back as the same
     * instance in every test.
     */
    private static final Block PLAIN = block("test", "plain");
    private static final Block CASING = block("faktocraft", "casing");
    private static final Block FRAME = block("industrialcore", "frame");
    private static final Block GLASS = block("industrialcore", "structural_glass");
    private static final Block PRESS = block("immersiveconvergence", "press");
    /**
     * Shared by all tests; modernFixModels clears it, so it only reflects the provider built most
     * recently.
     */
    private static final Set<ResourceLocation> BAKED = new HashSet<>();

    @BeforeAll
    static void registerMods() {
        // DRILLED_BLOCK is registered but never added to CoverSupport.COVERABLE, yet the first
        // test expects it wrapped and flagged as drilled.
        ForgeRegistries.BLOCKS.register(new ResourceLocation("faktocraft", "drilled_block"), ModBlocks.DRILLED_BLOCK);
        CoverSupport.COVERABLE.add(CASING);
        Covers.HOSTS.add(FRAME);
        Covers.GLASS.add(GLASS);
        // Only the key matters here; the value is a bare Object.
        SplitModelHandler.MACHINES.put(new ResourceLocation("immersiveconvergence", "press"), new Object());
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // Registering classes rather than instances hooks up their static @SubscribeEvent methods.
        modBus.register(FaktocraftClient.class);
        modBus.register(ClientSetup.class);
        modBus.register(SplitModelHandler.class);
    }

    private static Block block(String namespace, String path) {
        Block block = new Block();
        ForgeRegistries.BLOCKS.register(new ResourceLocation(namespace, path), block);
        return block;
    }

    private static ModelResourceLocation model(Block block) {
        // Returns the location BlockModelShaper.m_110895_ gives for element 0 of the block's
        // m_61056_ list, which is the key the bake map holds for that block.
        return BlockModelShaper.m_110895_(block.m_49965_().m_61056_().get(0));
    }

    private static DynamicBakedModelProvider modernFixModels() {
        BAKED.clear();
        // Each location is recorded before a fresh empty model is returned, so any location absent
        // from BAKED was never baked by this provider.
        return new DynamicBakedModelProvider(location -> {
            BAKED.add(location);
            return new BakedModel() {};
        });
    }

    private static void bake(Map<ResourceLocation, BakedModel> models) {
        // Handlers change the given map in place, so each test reads its results back from the
        // same map.
        FMLJavaModLoadingContext.get().getModEventBus().post(new ModelEvent.ModifyBakingResult(models));
    }

    @Test
    void faktocraftCoversAreBakedEagerlyOrWrappedOnDemandUnderModernFix() {
        Map<ResourceLocation, BakedModel> models = new HashMap<>();
        // With a plain map every model exists before the event, so the cover handler must replace
        // the CASING and DRILLED_BLOCK entries during the post itself.
        for (Block block : List.of(PLAIN, CASING, ModBlocks.DRILLED_BLOCK)) models.put(model(block), new BakedModel() {});
        BakedModel plain = models.get(model(PLAIN));
        bake(models);
        assertInstanceOf(CoverBakedModel.class, models.get(model(CASING)));
        assertInstanceOf(CoverBakedModel.class, models.get(model(ModBlocks.DRILLED_BLOCK)));
        assertSame(plain, models.get(model(PLAIN)));
        assertEquals(true, FaktocraftCoverHosts.drilledFlag("faktocraft", "drilled_block"));
        assertEquals(false, FaktocraftCoverHosts.drilledFlag("faktocraft", "casing"));

        // With the provider, the bake must not force CASING to load; the CoverBakedModel only
        // appears when get is called for it.
        DynamicBakedModelProvider provider = modernFixModels();
        bake(provider);
        assertFalse(BAKED.contains(model(CASING)));
        assertInstanceOf(CoverBakedModel.class, provider.get(model(CASING)));
        // The inventory variant of the casing shares its block id but must stay unwrapped; only
        // the block model is covered.
        ModelResourceLocation inventory = new ModelResourceLocation(new ResourceLocation("faktocraft", "casing"), "inventory");
        assertFalse(provider.get(inventory) instanceof CoverBakedModel);
        assertFalse(provider.get(model(PLAIN)) instanceof CoverBakedModel);
    }

    @Test
    void modernFixBakeEventIterationSeesOwnAndLoadedModelsOnly() {
        // own is in the registry's namespace, loaded is baked beforehand through provider.get, and
        // unloaded is neither, so walking the registry must not bake it.
        ResourceLocation own = new ResourceLocation("somemod", "block/own");
        ResourceLocation loaded = new ResourceLocation("othermod", "block/loaded");
        ResourceLocation unloaded = new ResourceLocation("othermod", "block/unloaded");
        DynamicBakedModelProvider provider = modernFixModels();
        provider.get(loaded);
        // Built from the mod id, the candidate locations in insertion order, and the provider that
        // holds or bakes the models.
        IteratingMod mod = new IteratingMod(new ModelBakeEventHelper.EmulatedModelRegistry("somemod",
                new LinkedHashSet<>(List.of(own, loaded, unloaded)), provider));
        FMLJavaModLoadingContext.get().getModEventBus().register(mod);

        bake(mod.registry);

        // Iteration yields own and loaded but skips unloaded, and reading the entry values in the
        // handler bakes nothing new.
        assertEquals(Set.of(own, loaded), mod.seen);
        assertFalse(BAKED.contains(unloaded));

        // replaceAll reaches the same locations; one the function maps to null keeps its model.
        BakedModel replacement = new BakedModel() {};
        // Captured before replaceAll, so the identity check afterwards shows that the null result
        // left this exact instance in place.
        BakedModel loadedModel = provider.get(loaded);
        mod.registry.replaceAll((location, model) -> location.equals(loaded) ? null : replacement);
        assertSame(replacement, provider.get(own));
        assertSame(loadedModel, provider.get(loaded));
        assertFalse(BAKED.contains(unloaded));

        // A function that wraps one model and hands the others back is called once a location.
        List<ResourceLocation> calls = new ArrayList<>();
        BakedModel wrapped = new BakedModel() {};
        mod.registry.replaceAll((location, model) -> {
            calls.add(location);
            return model == loadedModel ? wrapped : model;
        });
        assertSame(wrapped, provider.get(loaded));
        // The function saw own and then loaded, once each and in the LinkedHashSet's order, and
        // never saw unloaded.
        assertEquals(List.of(own, loaded), calls);
    }

    /** A mod whose bake handler walks every entry of its registry. */
    public static class IteratingMod {
        final Map<ResourceLocation, BakedModel> registry;
        final Set<ResourceLocation> seen = new HashSet<>();

        IteratingMod(Map<ResourceLocation, BakedModel> registry) {
            this.registry = registry;
        }

        @SubscribeEvent
        public void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
            // Every test posts to the same mod bus and this handler stays registered, so posts
            // carrying any other map are ignored.
            if (event.getModels() != registry) return;
            for (Map.Entry<ResourceLocation, BakedModel> entry : event.getModels().entrySet()) {
                seen.add(entry.getKey());
                // The value is read and dropped so that any bake the read would cause shows up in
                // BAKED.
                entry.getValue();
            }
        }
    }

    @Test
    void voltexCoversAndGlassAreWrappedOnDemandUnderModernFix() {
        DynamicBakedModelProvider provider = modernFixModels();
        bake(provider);
        assertFalse(BAKED.contains(model(FRAME)));
        assertInstanceOf(CoverModel.class, provider.get(model(FRAME)));
        assertInstanceOf(GlassCtmModel.class, provider.get(model(GLASS)));
        BakedModel plain = provider.get(model(PLAIN));
        // Each host block gets its own wrapper type on demand, while PLAIN gets neither CoverModel
        // nor GlassCtmModel.
        assertFalse(plain instanceof CoverModel || plain instanceof GlassCtmModel);
    }

    @Test
    void splitModelBakeWalksOnlyTheMachinesStates() {
        // A one-element array lets the anonymous map below count keySet calls from inside its
        // override.
        int[] keyWalks = {0};
        Map<ResourceLocation, BakedModel> models = new HashMap<>() {
            @Override
            public Set<ResourceLocation> keySet() {
                keyWalks[0]++;
                return super.keySet();
            }
        };
        models.put(model(PRESS), new BakedModel() {});
        models.put(model(PLAIN), new BakedModel() {});
        bake(models);
        assertInstanceOf(SplitModelHandler.SplitModel.class, models.get(model(PRESS)));
        // No keySet call means the handler wrapped PRESS without walking the whole key set; PLAIN
        // stays in the map as a model it must skip.
        assertEquals(0, keyWalks[0]);
    }
}
