/*
 * Starts the mod in fresh JVMs through StartSupport and reads the loader's output and the written
 * TOML config. It checks that the first start writes every default option with its comment, and
 * that a legacy properties file is migrated only once. It also checks that master switches gate
 * tweaks and experimental mixins, and that the mixin plugin skips mixins whose target lacks a
 * shadowed member or whose required class is absent. The last test calls the plugin in this JVM on
 * a nested accessor and invoker mixin.
 */
package com.veldara.mysticmonstrosityfixes;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldara.mysticmonstrosityfixes.mixin.MysticMonstrosityFixesMixinPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;

import org.embeddedt.modernfix.forge.dynresources.ModelBakeEventHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

class ModStartTest {
    /**
     * This prefix plus a package-relative name gives the full mixin name that appears in the
     * loader's applied and skipped lines.
     */
    private static final String MIXIN = "com.veldara.mysticmonstrosityfixes.mixin.";

    @Test
    void firstStartWritesEveryOptionWithItsComment(@TempDir Path game) throws Exception {
        String output = StartSupport.start(game, StartSupport.stubsJar());

        Path file = game.resolve("config").resolve(MysticMixinConfig.FILE_NAME);
        assertTrue(output.contains("Config: " + file), output);
        String toml = Files.readString(file);
        for (Map.Entry<String, Boolean> option : MysticMixinConfig.defaults().entrySet()) {
            String path = MysticMixinConfig.tomlPath(option.getKey());
            // Only the part after the last dot appears in the TOML line, for example a.b.c becomes
            // c.
            String name = path.substring(path.lastIndexOf('.') + 1);
            assertTrue(toml.contains(name + " = " + option.getValue()), name);
            assertTrue(toml.contains(MysticMixinConfig.comment(option.getKey())), name);
        }
    }

    @Test
    void optionsGateMixinsAndTheLegacyFileIsMigratedOnce(@TempDir Path game) throws Exception {
        Path config = Files.createDirectories(game.resolve("config"));
        // The legacy file turns one fix off before any TOML file exists, so the first start must
        // carry that value over.
        Files.writeString(config.resolve("mysticmonstrosityfixes.properties"), "mixin.loading.gui_scale_click=false\n");
        String output = StartSupport.start(game, StartSupport.stubsJar());

        assertTrue(output.contains("skipped " + MIXIN + "fixes.GuiScaleClickFix"), output);
        // A fix not named in the legacy file keeps its default and is applied.
        assertTrue(output.contains("applied " + MIXIN + "fixes.AtlasDownscalingFix"), output);
        // Experimental and tweak mixins are skipped on this start, because their sections' enabled
        // switches are written as false.
        assertTrue(output.contains("skipped " + MIXIN + "experimental.bootcache.BootResourceCacheMixin"), output);
        assertTrue(output.contains("skipped " + MIXIN + "tweaks.AllTheImbaiumSupplyDataTweak"), output);
        Path toml = config.resolve(MysticMixinConfig.FILE_NAME);
        // The migrated value was written into the new TOML file.
        assertTrue(Files.readString(toml).contains("gui_scale_click = false"));

        // The TOML file now wins over the legacy file, and its master switches let tweaks and
        // experimental mixins in.
        Files.writeString(config.resolve("mysticmonstrosityfixes.properties"), "mixin.loading.gui_scale_click=true\n");
        // [^\[]* cannot cross a following section header, so each match reaches only the enabled
        // line inside the experimental or tweaks section, and $1 puts everything before false back
        // with true.
        Files.writeString(toml, Files.readString(toml).replaceAll("(\\[mixin\\.(experimental|tweaks)][^\\[]*enabled = )false", "$1true"));
        output = StartSupport.start(game, StartSupport.stubsJar());

        // The fix stays skipped although the legacy file now says true, because migration happens
        // only once and the TOML value wins.
        assertTrue(output.contains("skipped " + MIXIN + "fixes.GuiScaleClickFix"), output);
        assertTrue(output.contains("applied " + MIXIN + "experimental.bootcache.BootResourceCacheMixin"), output);
        assertTrue(output.contains("applied " + MIXIN + "tweaks.AllTheImbaiumSupplyDataTweak"), output);
    }

    @Test
    void pluginSkipsMixinsWhoseTargetLacksAMemberOrWhoseRequiredClassIsAbsent(@TempDir Path game) throws Exception {
        String mixin = MIXIN + "fixes.GuiScaleClickFix";
        // No entry name starts with -, so nothing is dropped; only the applied member is removed
        // from Client.
        Path olderMod = StartSupport.trimmedStubsJar(game.resolve("stubs.jar"), "-", "com.misanthropy.gui_scale_additions.Client", "applied");
        String output = StartSupport.start(game, olderMod);
        // The plugin names the mixin, the target class and the missing shadow field.
        assertTrue(output.contains("Mixin " + mixin + " no longer matches com.misanthropy.gui_scale_additions.Client: missing shadow field applied"), output);
        assertTrue(output.contains("skipped " + mixin), output);

        // Every entry under com/misanthropy/ is dropped, and - matches no class, so no member is
        // stripped.
        Path withoutMod = StartSupport.trimmedStubsJar(game.resolve("stubs.jar"), "com/misanthropy/", "-", "-");
        output = StartSupport.start(game, withoutMod);
        assertTrue(output.contains("com.misanthropy.gui_scale_additions.Client is not loaded, skipping " + mixin), output);
        assertFalse(output.contains("applied " + mixin), output);
    }

    /** An accessor and an invoker that name their members by their own names alone. */
    @Mixin(ModelBakeEventHelper.EmulatedModelRegistry.class)
    abstract static class InflectedNamesMixin {
        /**
         * With no value given, Mixin takes the field name from the method name, so getModId names
         * modId, and the plugin must find it that way.
         */
        @Accessor
        abstract String getModId();

        /**
         * Likewise callDelegate names the method delegate.
         */
        @Invoker
        abstract Map<ResourceLocation, BakedModel> callDelegate();
    }

    @Test
    void pluginFindsTheMembersThatAccessorsAndInvokersNameWithoutAValue() {
        // The nested mixin is passed by its binary name, with $ between outer and inner class.
        assertTrue(new MysticMonstrosityFixesMixinPlugin().shouldApplyMixin(
                ModelBakeEventHelper.EmulatedModelRegistry.class.getName(), ModStartTest.class.getName() + "$InflectedNamesMixin"));
    }
}
