package com.veldara.mysticmonstrosityfixes;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Registers the mixin options as the common config and the Forge event handlers of the fixes that
 * are not mixins.
 */
@Mod(MysticMonstrosityFixes.MOD_ID)
public final class MysticMonstrosityFixes {
    public static final String MOD_ID = "mysticmonstrosityfixes";

    public MysticMonstrosityFixes() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, MysticMixinConfigSpec.SPEC);
    }
}
