// Stand-in for Forge's mod list: only the members the mod calls.
package net.minecraftforge.fml;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import standin.loader.ModFiles;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> modIds = new HashSet<>();

    /** The ids in each META-INF/mods.toml on the class path, minus those in -Dstandin.absentMods=a,b. */
    private ModList() {
        ModFiles.find().values().forEach(modIds::addAll);
        modIds.removeAll(Arrays.asList(System.getProperty("standin.absentMods", "").split(",")));
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }
}
