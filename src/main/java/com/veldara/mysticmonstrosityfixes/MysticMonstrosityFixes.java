/*
 * Runs once, when Forge constructs the mod. It registers the common config spec and then
 * subscribes the static handlers of each non-mixin fix to the Forge event bus. Each fix is
 * subscribed only when its target mod is loaded and its option is enabled in MysticMixinConfig.
 * Options are read only here, so changing one has no effect on which handlers get registered until
 * the next construction.
 */
package com.veldara.mysticmonstrosityfixes;

import com.veldara.mysticmonstrosityfixes.atlasviewer.AtlasViewerMipScreenEvents;
import com.veldara.mysticmonstrosityfixes.itemcollectors.ItemCollectorsInstantPickupFix;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Registers the mixin options as the common config and the Forge event handlers of the fixes that
 * are not mixins.
 */
@Mod(MysticMonstrosityFixes.MOD_ID)
public final class MysticMonstrosityFixes {
    public static final String MOD_ID = "mysticmonstrosityfixes";

    public MysticMonstrosityFixes() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, MysticMixinConfigSpec.SPEC);
        // With &&, MysticMixinConfig is consulted only when itemcollectors is present. Passing the
        // class rather than an instance subscribes its static handler methods.
        if (ModList.get().isLoaded("itemcollectors") && MysticMixinConfig.isEnabled("mixin.fixes.item_collectors_instant_pickup")) {
            MinecraftForge.EVENT_BUS.register(ItemCollectorsInstantPickupFix.class);
        }
        // AtlasViewerMipScreenEvents touches AtlasViewer's classes as soon as it is initialized.
        if (FMLEnvironment.dist == Dist.CLIENT && ModList.get().isLoaded("atlasviewer")
                && MysticMixinConfig.isEnabled("mixin.fixes.atlasviewer_mip_levels")) {
            MinecraftForge.EVENT_BUS.register(AtlasViewerMipScreenEvents.class);
        }
    }
}
