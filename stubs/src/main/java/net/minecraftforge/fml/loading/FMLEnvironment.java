// Stand-in for Forge's loading environment: only the members the mod calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** CLIENT unless -Dstandin.side=SERVER. */
    public static final Dist dist = "SERVER".equalsIgnoreCase(System.getProperty("standin.side")) ? Dist.DEDICATED_SERVER : Dist.CLIENT;
}
