// Stand-in for Iris's API: only the members the mod calls. A shader pack is in use once the player
// turns one on.
package net.irisshaders.iris.api.v0;

public class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();
    private volatile boolean shaderPackInUse;

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return shaderPackInUse;
    }

    public void setShaderPackInUse(boolean inUse) {
        this.shaderPackInUse = inUse;
    }
}
