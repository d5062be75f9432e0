// Stand-in for Forge's loading mod list: only the members the mod calls.
package net.minecraftforge.fml.loading;

import java.util.List;

import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import standin.loader.ModFiles;

public class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();

    /** One per class path root holding a META-INF/mods.toml (a jar or a classes directory). */
    private final List<ModFileInfo> modFiles = ModFiles.find().keySet().stream().map(path -> new ModFileInfo(new ModFile(path))).toList();

    public static LoadingModList get() {
        return INSTANCE;
    }

    public List<ModFileInfo> getModFiles() {
        return modFiles;
    }
}
