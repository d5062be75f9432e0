// Stand-in for Minecraft's Mth: only the members the mod calls.
package net.minecraft.util;

public final class Mth {
    /** log2: the power of two at or below value. */
    public static int m_14173_(int value) {
        return 31 - Integer.numberOfLeadingZeros(value);
    }
}
