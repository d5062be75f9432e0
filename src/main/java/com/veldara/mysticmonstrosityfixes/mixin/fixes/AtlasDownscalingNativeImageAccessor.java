/*
 * Cast a NativeImage to this interface to read that field without reflection; it provides a getter
 * only.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.mojang.blaze3d.platform.NativeImage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(NativeImage.class)
public interface AtlasDownscalingNativeImageAccessor {
    /**
     * This reads NativeImage's private pixels field as a long.
     */
    @Accessor("pixels")
    long mysticmonstrosityfixes$pixels();
}
