/*
 * Exposes the private file field of zip-based pack resources, so the boot cache can stamp such a
 * pack by that file's size and modified time.
 */
package com.veldara.mysticmonstrosityfixes.mixin.experimental.bootcache;

import java.io.File;

import net.minecraft.server.packs.FilePackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FilePackResources.class)
public interface FilePackResourcesAccessor {
    @Accessor("file")
    File mysticmonstrosityfixes$file();
}
