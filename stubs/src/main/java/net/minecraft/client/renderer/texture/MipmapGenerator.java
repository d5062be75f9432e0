// Stand-in for Minecraft's MipmapGenerator: plain 2x2 box averaging.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public final class MipmapGenerator {
    /** generateMipLevels: keeps the given levels and adds halved ones up to mipLevel. */
    public static NativeImage[] m_246246_(NativeImage[] levels, int mipLevel) {
        // Minecraft returns levels as is when they already reach mipLevel; this always builds a
        // new array, dropping extra levels.
        NativeImage[] result = new NativeImage[mipLevel + 1];
        result[0] = levels[0];
        if (mipLevel > 0) {
            for (int level = 1; level <= mipLevel; level++) {
                if (level < levels.length) {
                    result[level] = levels[level];
                    continue;
                }
                NativeImage previous = result[level - 1];
                NativeImage image = new NativeImage(Math.max(1, previous.m_84982_() >> 1), Math.max(1, previous.m_85084_() >> 1), false);
                for (int y = 0; y < image.m_85084_(); y++) {
                    for (int x = 0; x < image.m_84982_(); x++) {
                        int sx = Math.min(x * 2, previous.m_84982_() - 1);
                        int sy = Math.min(y * 2, previous.m_85084_() - 1);
                        int sx1 = Math.min(sx + 1, previous.m_84982_() - 1);
                        int sy1 = Math.min(sy + 1, previous.m_85084_() - 1);
                        image.m_84988_(x, y, average(previous.m_84985_(sx, sy), previous.m_84985_(sx1, sy),
                                previous.m_84985_(sx, sy1), previous.m_84985_(sx1, sy1)));
                    }
                }
                result[level] = image;
            }
        }
        return result;
    }

    private static int average(int a, int b, int c, int d) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            // A plain per-channel mean; Minecraft blends colors gamma-corrected and weighs alpha,
            // so mip pixels differ.
            int sum = ((a >>> shift) & 255) + ((b >>> shift) & 255) + ((c >>> shift) & 255) + ((d >>> shift) & 255);
            result |= (sum / 4) << shift;
        }
        return result;
    }
}
