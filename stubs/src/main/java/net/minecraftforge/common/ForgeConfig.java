// Stand-in for Forge's ForgeConfig: only the client option the mod reads (set from the options screen
// or forge-client.toml in the game; set directly here).
package net.minecraftforge.common;

public final class ForgeConfig {
    public static final Client CLIENT = new Client();

    public static final class Client {
        private volatile boolean allowMipmapLowering;

        public boolean allowMipmapLowering() {
            return allowMipmapLowering;
        }

        public void setAllowMipmapLowering(boolean allow) {
            this.allowMipmapLowering = allow;
        }
    }
}
