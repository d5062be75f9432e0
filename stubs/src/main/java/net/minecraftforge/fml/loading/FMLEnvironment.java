// Stand-in for Forge's loading environment: only the members the mod calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

import standin.loader.StandInPlatformAgent;

public class FMLEnvironment {
    /** CLIENT unless -Dstandin.side=SERVER. */
    public static final Dist dist = "SERVER".equals(StandInPlatformAgent.side()) ? Dist.DEDICATED_SERVER : Dist.CLIENT;
}
