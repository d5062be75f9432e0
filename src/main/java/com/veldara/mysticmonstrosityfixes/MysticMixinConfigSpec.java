package com.veldara.mysticmonstrosityfixes;

import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The Forge config spec holding every mixin toggle, built from the option registry in
 * MysticMixinConfig.
 */
public final class MysticMixinConfigSpec {
    public static final ForgeConfigSpec SPEC;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // Paths and defaults come from the same registry readToml uses, so the Forge file and the
        // early read agree on every entry.
        for (Map.Entry<String, Boolean> entry : MysticMixinConfig.defaults().entrySet()) {
            String key = entry.getKey();
            builder.comment(MysticMixinConfig.comment(key))
                    .define(MysticMixinConfig.tomlPath(key), entry.getValue());
        }
        SPEC = builder.build();
    }

    private MysticMixinConfigSpec() {}
}
