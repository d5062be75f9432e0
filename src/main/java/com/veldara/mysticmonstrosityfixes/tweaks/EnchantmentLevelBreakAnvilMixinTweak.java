/*
 * Disables the AnvilMenuMixin named by MIXIN when the OPTION config entry is enabled, working
 * through mixin state reached via MixinConfigAccess. installIfEnabled checks MysticMixinConfig and
 * delegates to install, turning any Throwable into a logged warning and false. install first tries
 * to remove the whole mixin. If that is refused, it strips injector annotations and overwrite
 * methods from the mixin's ClassNode. The volatile installed flag marks a finished attempt so
 * repeat calls return at once. It stays false when the mixin or its tree is not available yet, so
 * a later call retries.
 */
package com.veldara.mysticmonstrosityfixes.tweaks;

import com.mojang.logging.LogUtils;
import com.veldara.mysticmonstrosityfixes.MysticMixinConfig;
import com.veldara.mysticmonstrosityfixes.mixin.MixinConfigAccess;

import java.util.List;

import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;

public final class EnchantmentLevelBreakAnvilMixinTweak {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MIXIN = "com.prizowo.enchantmentlevelbreak.mixin.AnvilMenuMixin";
    private static final String INJECTION_PACKAGE = "/injection/";
    private static final String MIXINEXTRAS_INJECTOR_PACKAGE = "/mixinextras/injector/";
    private static final String OVERWRITE = "Lorg/spongepowered/asm/mixin/Overwrite;";
    private static final String OPTION = "mixin.tweaks.disable_enchantmentlevelbreak_anvil_mixin";

    private static volatile boolean installed;

    private EnchantmentLevelBreakAnvilMixinTweak() {
    }

    public static boolean installIfEnabled() {
        try {
            if (!MysticMixinConfig.isEnabled(OPTION)) {
                return false;
            }
            return install();
        } catch (final Throwable throwable) {
            LOGGER.warn("Could not disable Enchantment Level Break's anvil mixin", throwable);
            return false;
        }
    }

    public static synchronized boolean install() {
        if (installed) {
            return true;
        }
        // The class is found as a resource, not loaded. When it is absent the tweak marks itself
        // done and returns false, so it is never retried.
        if (!isClassPresent(MIXIN)) {
            installed = true;
            return false;
        }

        final Object mixinInfo = MixinConfigAccess.findMixin(MIXIN);
        // installed stays false here, so the next install call looks the mixin up again.
        if (mixinInfo == null) {
            LOGGER.debug("Enchantment Level Break's anvil mixin is not prepared yet; the tweak will retry");
            return false;
        }

        if (MixinConfigAccess.removeMixin(mixinInfo)) {
            LOGGER.info("Disabled Enchantment Level Break's anvil mixin");
            installed = true;
            return true;
        }

        // Reached only when removal is refused; the tweak then edits the mixin's class tree
        // instead.
        final ClassNode node = MixinConfigAccess.classNode(mixinInfo);
        if (node == null) {
            // Without a tree there is nothing to edit; installed stays false so a later call can
            // retry.
            return false;
        }

        boolean removed = false;
        for (final MethodNode method : node.methods) {
            // Removing from node.methods inside this for-each would disturb its iteration, so
            // overwrite methods are only flagged here and dropped by removeIf below.
            if (hasAnnotation(method.visibleAnnotations, OVERWRITE)
                    || hasAnnotation(method.invisibleAnnotations, OVERWRITE)) {
                removed = true;
            }
            // |= still calls removeInjectors for each method after removed is already true, so
            // every method is stripped.
            removed |= removeInjectors(method.visibleAnnotations);
            removed |= removeInjectors(method.invisibleAnnotations);
        }
        if (removed) {
            node.methods.removeIf(method -> hasAnnotation(method.visibleAnnotations, OVERWRITE)
                    || hasAnnotation(method.invisibleAnnotations, OVERWRITE));
            LOGGER.warn("Could not remove Enchantment Level Break's anvil mixin; removed its injections instead");
        }

        // Set even when nothing was stripped, so the edit is attempted only once.
        installed = true;
        return true;
    }

    private static boolean removeInjectors(final List<AnnotationNode> annotations) {
        if (annotations == null) {
            return false;
        }
        // Matches by substring of the descriptor: Lorg/spongepowered/asm/mixin/injection/Inject;
        // contains /injection/ and is removed, as is any descriptor containing
        // /mixinextras/injector/.
        return annotations.removeIf(annotation -> annotation.desc != null
                && (annotation.desc.contains(INJECTION_PACKAGE)
                        || annotation.desc.contains(MIXINEXTRAS_INJECTOR_PACKAGE)));
    }

    private static boolean hasAnnotation(final List<AnnotationNode> annotations, final String descriptor) {
        if (annotations == null) {
            return false;
        }
        for (final AnnotationNode annotation : annotations) {
            if (descriptor.equals(annotation.desc)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isClassPresent(final String className) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = EnchantmentLevelBreakAnvilMixinTweak.class.getClassLoader();
        }
        // Example: com.prizowo.enchantmentlevelbreak.mixin.AnvilMenuMixin becomes
        // com/prizowo/enchantmentlevelbreak/mixin/AnvilMenuMixin.class; a null loader counts as
        // absent.
        return loader != null
                && loader.getResource(className.replace('.', '/') + ".class") != null;
    }
}
