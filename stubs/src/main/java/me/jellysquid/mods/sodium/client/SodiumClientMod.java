// Stand-in for Embeddium's client mod class: only the members the mod calls.
package me.jellysquid.mods.sodium.client;

public class SodiumClientMod {
    /** Embeddium's "compact vertex format" option, on by default. */
    private static boolean compactVertexFormat = true;

    /** Whether chunk meshes use the vanilla-like (float) vertex format. */
    public static boolean canUseVanillaVertices() {
        // Always false; Embeddium reads its option.
        return !compactVertexFormat;
    }
}
