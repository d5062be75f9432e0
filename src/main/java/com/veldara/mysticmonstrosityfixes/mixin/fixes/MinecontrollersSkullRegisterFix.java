/*
 * Cancels Minecontrollers' registerSkullBlocks and does the work by reflection instead. It finds
 * the Set field on BlockEntityType.f_58931_ whose value contains Blocks.f_50316_ and replaces it
 * with a new HashSet holding those blocks plus every Block obtained from the entries of the mod's
 * static skullBlocks set. A false result (skullBlocks not a Set, or no matching field) and any
 * thrown error are both logged rather than propagated.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.abadon.minecontrollers.MinecontrollersBlocks", remap = false)
public class MinecontrollersSkullRegisterFix {
    @Inject(method = "registerSkullBlocks", at = @At("HEAD"), cancellable = true, remap = false)
    private static void registerSkullsQuietly(CallbackInfo ci) {
        // Cancelled first, so the original body never runs, whatever happens below.
        ci.cancel();
        try {
            if (!addCustomSkulls(BlockEntityType.f_58931_))
                LogUtils.getLogger().error("Minecontrollers: registerSkullBlocks error");
        } catch (Throwable t) {
            LogUtils.getLogger().error("Minecontrollers: registerSkullBlocks error", t);
        }
    }

    private static boolean addCustomSkulls(BlockEntityType<?> skullType) throws ReflectiveOperationException {
        Class<?> blocksClass = Class.forName("com.abadon.minecontrollers.MinecontrollersBlocks");
        // skullBlocks is read as a static field via get(null); any value that is not a Set ends
        // the attempt.
        Object customSkulls = blocksClass.getField("skullBlocks").get(null);
        if (!(customSkulls instanceof Set<?> skullBlocks))
            return false;

        // Walks the runtime class and its superclasses, stopping before Object, and looks only at
        // non-static Set-typed fields.
        for (Class<?> clazz = skullType.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !Set.class.isAssignableFrom(field.getType()))
                    continue;
                field.setAccessible(true);

                Object value = field.get(skullType);
                // The target field is identified by its value containing Blocks.f_50316_; the
                // first such field is replaced and the search stops.
                if (!(value instanceof Set<?> validBlocks) || !validBlocks.contains(Blocks.f_50316_))
                    continue;

                // The field is given a new HashSet instead of being added to, so it then holds a
                // set created here.
                Set<Block> replacement = new HashSet<>();
                for (Object block : validBlocks) {
                    if (block instanceof Block vanillaBlock)
                        replacement.add(vanillaBlock);
                }
                for (Object mapping : skullBlocks) {
                    // Each entry needs a public no-argument get method, otherwise the reflective
                    // call throws and the caller logs it; results that are not Blocks are dropped.
                    Object block = mapping.getClass().getMethod("get").invoke(mapping);
                    if (block instanceof Block skullBlock)
                        replacement.add(skullBlock);
                }
                field.set(skullType, replacement);
                return true;
            }
        }
        return false;
    }
}
