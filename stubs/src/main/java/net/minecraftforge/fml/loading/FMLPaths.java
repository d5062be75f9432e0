// Stand-in for Forge's loader paths: only the members the mod calls.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** The game directory is the working directory, as in a Forge instance; config/ lies inside it. */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path game = Path.of("").toAbsolutePath();
        return relative.isEmpty() ? game : game.resolve(relative);
    }
}
