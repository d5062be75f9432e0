/*
 * A Mixin accessor: casting a PathPackResources to this interface and calling the method returns
 * its private root Path.
 */
package com.veldara.mysticmonstrosityfixes.mixin.experimental.bootcache;

import java.nio.file.Path;

import net.minecraft.server.packs.PathPackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the folder behind a pack so the boot cache can stamp it by path and modified time.
 */
@Mixin(PathPackResources.class)
public interface PathPackResourcesAccessor {
    @Accessor("root")
    Path mysticmonstrosityfixes$root();
}
