// Stand-in for Forge's mod loading context: only the members the mod calls.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private String activeModId;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Set by the loader stand-in while it constructs a mod. */
    public void setActiveModId(String modId) {
        this.activeModId = modId;
    }

    public String getActiveNamespace() {
        return activeModId == null ? "minecraft" : activeModId;
    }

    /** As Forge does at load: writes config/<modid>-<type>.toml with every entry when missing, else reads it. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        // SERVER files also land in the config folder and load at once, while Forge keeps them per
        // world and loads them when a server starts.
        Path file = FMLPaths.CONFIGDIR.get().resolve(activeModId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
        try {
            CommentedConfig config;
            if (Files.exists(file)) {
                // The file is read as it is, without adding missing entries, while Forge corrects
                // the file and writes it back.
                config = new TomlParser().parse(file, FileNotFoundAction.THROW_ERROR);
            } else {
                config = TomlFormat.newConfig(LinkedHashMap::new); // entries in the order the spec defines them, as Forge writes them
                spec.correct(config);
                Files.createDirectories(file.getParent());
                new TomlWriter().write(config, file, WritingMode.REPLACE);
            }
            spec.setConfig(config);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
