// Stand-in for the Forge mod loader's part in Mixin: the platform agent naming the side
// (CLIENT unless -Dstandin.side=SERVER).
package standin.loader;

import java.util.Collection;

import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;

public class StandInPlatformAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
    public static String side() {
        return System.getProperty("standin.side", "CLIENT").toUpperCase();
    }

    @Override public void init() {}
    @Override public String getSideName() { return side(); }
    @Override public Collection<IContainerHandle> getMixinContainers() { return null; }
}
