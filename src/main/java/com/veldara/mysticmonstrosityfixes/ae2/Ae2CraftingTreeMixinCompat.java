/*
 * Detects and defuses a clash in which two mixins each put a @Redirect on the same getCraftingFor
 * call inside buildChildPatterns of the crafting tree node class. It reads mixin class bytes with
 * ASM, caching them by name, and finds each side's matching redirect. Through MixinConfigAccess it
 * then strips that redirect annotation from one side's class node, removes a whole mixin, or drops
 * a mixin name from its config. canBridge picks the side that loses: if the ACO helper still calls
 * the memo method that CraftingTreePatternBridge reproduces, the Insane redirect goes; otherwise
 * the ACO one does. Names, the conflict flag and the installed flag are shared in volatile
 * statics, and a false result from install leaves the caller free to try again.
 */
package com.veldara.mysticmonstrosityfixes.ae2;

import com.mojang.logging.LogUtils;
import com.veldara.mysticmonstrosityfixes.MysticMixinConfig;
import com.veldara.mysticmonstrosityfixes.mixin.MixinConfigAccess;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;

public final class Ae2CraftingTreeMixinCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ACO_MIXIN = "com.syaru.ae2craftingoptimizer.mixin.CraftingTreeCalculationMemoMixin";
    private static final String INSANE_MIXIN = "net.oktawia.insaneae2addons.mixins.MixinCraftingTreeNode";
    private static final String ACO_CONFIG = "ae2_crafting_optimizer.mixins.json";
    private static final String INSANE_CONFIG = "mixins.insaneae2addons.json";
    private static final String ACO_PACKAGE = "com.syaru.ae2craftingoptimizer.";
    private static final String INSANE_PACKAGE = "net.oktawia.insaneae2addons.";
    private static final String TARGET = "appeng.crafting.CraftingTreeNode";
    private static final String CRAFTING_SERVICE = "appeng/api/networking/crafting/ICraftingService";
    private static final String REDIRECT = "Lorg/spongepowered/asm/mixin/injection/Redirect;";
    private static final String UNIQUE = "Lorg/spongepowered/asm/mixin/Unique;";
    /**
     * Config key read by installIfEnabled; when it is disabled nothing is inspected or changed.
     */
    private static final String OPTION = "mixin.fixes.ae2_crafting_tree_mixin_conflict";

    /**
     * Parsed class nodes keyed by dotted class name, filled only by readClass and never evicted.
     * Failed reads are not stored, so a later call reads the resource again.
     */
    private static final Map<String, ClassNode> CLASS_CACHE = new ConcurrentHashMap<>();
    /**
     * Stays null until isConflictPresent finds both names and the target class. Only true is ever
     * stored, so a negative answer is worked out again on the next call.
     */
    private static volatile Boolean conflictPresent;
    private static volatile boolean installed;
    /**
     * Set only once both mixin names are known; until then every resolveNames call scans again.
     */
    private static volatile boolean namesResolved;
    private static volatile String acoMixinName;
    private static volatile String insaneMixinName;
    /**
     * Preferred over the thread context loader by loader(). A null argument is ignored, so once a
     * loader is set it cannot be cleared.
     */
    private static volatile ClassLoader resourceLoader;

    private Ae2CraftingTreeMixinCompat() {
    }

    public static void setResourceLoader(ClassLoader classLoader) {
        if (classLoader != null) {
            resourceLoader = classLoader;
        }
    }

    /**
     * Lookup order: the explicitly set loader, then the thread context loader, then this class's
     * own loader.
     */
    private static ClassLoader loader() {
        ClassLoader loader = resourceLoader;
        if (loader != null) {
            return loader;
        }
        loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : Ae2CraftingTreeMixinCompat.class.getClassLoader();
    }

    /**
     * Returns false when the option is off or when AcoCompat reports a non-legacy setup, whether
     * or not ACO is present. Any Throwable, including one from the config lookup, is logged and
     * turned into false, so the caller never sees an exception.
     */
    public static boolean installIfEnabled() {
        try {
            if (!MysticMixinConfig.isEnabled(OPTION)) {
                LOGGER.info("AE2 crafting tree compatibility fix is disabled by {}", OPTION);
                return false;
            }
            if (!AcoCompat.isLegacy()) {
                if (AcoCompat.isPresent()) {
                    LOGGER.info("Skipping AE2/InsaneAE2 crafting tree patching for ACO 2.x");
                    return false;
                }
                LOGGER.debug("ACO is not installed; skipping AE2/InsaneAE2 crafting tree patching");
                return false;
            }
            // The handler selector is registered before install and whatever install returns.
            MergedHandlerSelector.register();
            return install();
        } catch (Throwable throwable) {
            LOGGER.warn("Could not prepare the AE2 crafting tree compatibility bridge", throwable);
            return false;
        }
    }

    /**
     * Once installed is true, later calls return true at once without checking again. A false
     * return means no mixin was changed by the paths that return false here, so the call can be
     * repeated once Mixin has prepared more state.
     */
    public static synchronized boolean install() {
        if (installed) {
            return true;
        }
        resolveNames();
        boolean conflict = isConflictPresent();
        // isConflictPresent only proves that both names resolved and the target class resource
        // exists; if that fails, assumeKnownConflict falls back to the hard-coded mixin names.
        if (!conflict) {
            conflict = assumeKnownConflict();
        }
        LOGGER.info("AE2 crafting tree compatibility check: conflict={}, aco={}, insane={}", conflict, acoMixinName, insaneMixinName);
        if (!conflict) {
            return false;
        }
        String acoName = acoMixinName;
        String insaneName = insaneMixinName;
        if (acoName == null || insaneName == null) {
            LOGGER.warn("AE2 crafting tree compatibility could not identify both conflicting mixins");
            return false;
        }
        Object aco = MixinConfigAccess.findMixin(acoName);
        Object insane = MixinConfigAccess.findMixin(insaneName);
        LOGGER.info("AE2 crafting tree mixin handles: aco={}, insane={}", aco, insane);
        // Without MixinInfo handles the annotations cannot be edited, so the only remaining move
        // is to drop a mixin name from its config before Mixin builds it.
        if (aco == null || insane == null) {
            if (removeConflictingMixinFromConfigs(acoName, insaneName)) {
                return true;
            }
            LOGGER.warn("AE2 crafting tree mixins {}/{} are not prepared yet; the bridge will retry", acoName, insaneName);
            return false;
        }

        // Both results are nullable Boolean values that are only logged. The warning fires when
        // both are FALSE, and neither value changes which path is taken below.
        Boolean targets = MixinConfigAccess.targets(aco, TARGET);
        Boolean applies = MixinConfigAccess.shouldApply(aco, TARGET);
        boolean bridgeable = canBridge();
        LOGGER.info("AE2 crafting tree compatibility state: targets={}, pluginApplies={}, bridgeable={}", targets, applies, bridgeable);
        if (Boolean.FALSE.equals(targets) && Boolean.FALSE.equals(applies)) {
            LOGGER.warn("ACO's plugin and target map both currently keep its crafting tree mixin off {}; the redirect conflict is still present, so the bridge is detaching InsaneAE2's competing redirect to prevent the known crash", TARGET);
        }
        // When ACO's helper no longer matches, the bridge cannot stand in for ACO, so the ACO side
        // is disarmed instead: first its redirect is stripped, then the whole mixin is removed. If
        // both attempts fail, control falls through to the Insane-side steps below.
        if (!bridgeable) {
            if (detachAcoRedirect(aco)) {
                LOGGER.warn("ACO's crafting tree handler no longer matches the bridge; kept InsaneAE2's redirect and detached only ACO's competing redirect so its provider-card filter still runs");
                installed = true;
                return true;
            }
            if (MixinConfigAccess.removeMixin(aco)) {
                LOGGER.warn("ACO's crafting tree handler no longer matches the bridge; removed only that ACO mixin so InsaneAE2's provider-card filter keeps running without an injection conflict");
                installed = true;
                return true;
            }
        }
        if (MixinConfigAccess.classNode(insane) == null) {
            if (removeConflictingMixinFromConfigs(acoName, insaneName)) {
                return true;
            }
            LOGGER.warn("InsaneAE2's crafting tree mixin class node is not available yet; the bridge will retry");
            return false;
        }

        // Fallback order: strip the Insane redirect, remove the Insane mixin, remove a name from
        // the configs (Insane first when bridgeable), and last remove the ACO mixin. Every success
        // sets installed; the config path sets it inside removeMixinFromConfig.
        if (detachInsaneRedirect(insane)) {
            LOGGER.info("Kept ACO's crafting tree memoizer ({}) and moved InsaneAE2's provider-card filter ({}) into the compatibility bridge", acoName, insaneName);
            installed = true;
            return true;
        }
        if (MixinConfigAccess.removeMixin(insane)) {
            LOGGER.warn("Could not detach InsaneAE2's crafting tree redirect ({}); removed that mixin instead. The compatibility bridge still applies the provider-card filter.", insaneName);
            installed = true;
            return true;
        }
        if (removeConflictingMixinFromConfigs(acoName, insaneName)) {
            return true;
        }
        if (MixinConfigAccess.removeMixin(aco)) {
            LOGGER.warn("Could not detach InsaneAE2's crafting tree redirect ({}); removed ACO's crafting tree mixin ({}) instead. InsaneAE2's own redirect keeps working and the server no longer aborts.", insaneName, acoName);
            installed = true;
            return true;
        }
        LOGGER.warn("Could not resolve the AE2 crafting tree redirect conflict; Mixin's internal layout may have changed");
        return false;
    }

    /**
     * Uses double-checked locking on the volatile cache. The check looks at class bytes and
     * resources only, not at Mixin's prepared MixinInfo objects.
     */
    public static boolean isConflictPresent() {
        Boolean cached = conflictPresent;
        if (cached != null) return cached;
        synchronized (Ae2CraftingTreeMixinCompat.class) {
            if (conflictPresent != null) return conflictPresent;
            resolveNames();
            if (acoMixinName == null || insaneMixinName == null) return false;
            if (!isClassPresent(TARGET)) return false;
            conflictPresent = true;
            return true;
        }
    }

    /**
     * Fills in only the names that are still missing, and only when the hard-coded class resource
     * exists. When Mixin's handles or class nodes are not available yet, it assumes the conflict
     * and returns true. Once they are available, it returns true only if both loaded nodes still
     * hold a matching redirect.
     */
    private static boolean assumeKnownConflict() {
        if (acoMixinName == null && isClassPresent(ACO_MIXIN)) acoMixinName = ACO_MIXIN;
        if (insaneMixinName == null && isClassPresent(INSANE_MIXIN)) insaneMixinName = INSANE_MIXIN;
        if (acoMixinName == null || insaneMixinName == null) return false;

        Object aco = MixinConfigAccess.findMixin(acoMixinName);
        Object insane = MixinConfigAccess.findMixin(insaneMixinName);
        if (aco == null || insane == null) {
            LOGGER.warn("Mixin metadata is not ready; trusting the present ACO/InsaneAE2 classes for the known crafting tree conflict");
            return true;
        }

        ClassNode acoNode = MixinConfigAccess.classNode(aco);
        ClassNode insaneNode = MixinConfigAccess.classNode(insane);
        if (acoNode == null || insaneNode == null) {
            LOGGER.warn("Could not read the crafting tree mixin annotations; trusting the known ACO/InsaneAE2 redirect conflict");
            return true;
        }
        boolean parsed = conflict(acoNode) != null && conflict(insaneNode) != null;
        if (parsed) LOGGER.warn("Had to re-read the ACO/InsaneAE2 crafting tree redirects from Mixin's loaded mixin classes");
        return parsed;
    }

    /**
     * Exceptions are logged at debug level and leave namesResolved false, so the next call scans
     * again. A name found on an earlier call is kept and not looked up again.
     */
    private static void resolveNames() {
        if (namesResolved) return;
        synchronized (Ae2CraftingTreeMixinCompat.class) {
            if (namesResolved) return;
            try {
                if (acoMixinName == null) {
                    acoMixinName = firstConflict(ACO_CONFIG, ACO_PACKAGE, ACO_MIXIN);
                }
                if (insaneMixinName == null) {
                    insaneMixinName = firstConflict(INSANE_CONFIG, INSANE_PACKAGE, INSANE_MIXIN);
                }
                if (acoMixinName != null && insaneMixinName != null) namesResolved = true;
            } catch (Throwable throwable) {
                LOGGER.debug("Could not inspect AE2 crafting tree mixins", throwable);
            }
        }
    }

    /**
     * Search order: classes listed in the given config, then every known mixin class (null config)
     * under the package prefix, then the fallback name. For example, if the config lists A and B
     * and only B carries the matching redirect, B is returned; if none match anywhere, the result
     * is null.
     */
    private static String firstConflict(String configName, String packagePrefix, String fallback) {
        for (String className : MixinConfigAccess.mixinClassNames(configName)) {
            if (conflict(readClass(className)) != null) return className;
        }
        for (String className : MixinConfigAccess.mixinClassNames(null)) {
            if (className.startsWith(packagePrefix) && conflict(readClass(className)) != null) return className;
        }
        return conflict(readClass(fallback)) != null ? fallback : null;
    }

    private static Conflict conflict(ClassNode node) {
        if (node == null) return null;
        for (MethodNode method : node.methods) {
            for (AnnotationNode redirect : annotations(method, REDIRECT)) {
                List<String> methods = names(annotationValue(redirect, "method"));
                // names() returns an empty list when the attribute is absent, so a redirect
                // without a method list is still checked. A list such as {"other"} that lacks
                // buildChildPatterns is skipped.
                if (!methods.isEmpty() && !methods.contains("buildChildPatterns")) continue;
                for (AnnotationNode at : atNodes(redirect)) {
                    String value = string(annotationValue(at, "value"), "");
                    String target = string(annotationValue(at, "target"), "");
                    if (!"INVOKE".equals(value) || !target.contains(CRAFTING_SERVICE) || !target.contains("getCraftingFor")) continue;
                    return new Conflict(method, redirect);
                }
            }
        }
        return null;
    }

    private static boolean removeConflicts(ClassNode node) {
        boolean removed = false;
        for (MethodNode method : node.methods) {
            for (AnnotationNode redirect : annotations(method, REDIRECT)) {
                List<String> methods = names(annotationValue(redirect, "method"));
                if (!methods.isEmpty() && !methods.contains("buildChildPatterns")) continue;
                for (AnnotationNode at : atNodes(redirect)) {
                    String value = string(annotationValue(at, "value"), "");
                    String target = string(annotationValue(at, "target"), "");
                    if (!"INVOKE".equals(value) || !target.contains(CRAFTING_SERVICE) || !target.contains("getCraftingFor")) continue;
                    removed |= removeAnnotation(method, redirect);
                    break;
                }
            }
        }
        return removed;
    }

    /**
     * When canBridge holds, the Insane mixin is removed first, because the bridge can replace its
     * filter; otherwise the ACO mixin is removed first. The other side is tried only if the first
     * removal fails.
     */
    private static boolean removeConflictingMixinFromConfigs(String acoName, String insaneName) {
        if (canBridge()) {
            if (removeMixinFromConfig(INSANE_CONFIG, insaneName, "InsaneAE2")) return true;
            return removeMixinFromConfig(ACO_CONFIG, acoName, "ACO");
        }
        if (removeMixinFromConfig(ACO_CONFIG, acoName, "ACO")) return true;
        return removeMixinFromConfig(INSANE_CONFIG, insaneName, "InsaneAE2");
    }

    /**
     * Sets installed on success, so a later install call returns true. A missing config, a name
     * that is not listed, or any exception all yield false.
     */
    private static boolean removeMixinFromConfig(String configName, String mixinName, String label) {
        try {
            Object config = MixinConfigAccess.findConfig(configName);
            if (config == null || !MixinConfigAccess.removeMixinClass(config, mixinName)) return false;
            LOGGER.warn("Could not resolve {}'s crafting tree MixinInfo; removed only that mixin from {} instead. The other provider-card or memoization path still runs without an injection conflict.", label, configName);
            installed = true;
            return true;
        } catch (Throwable throwable) {
            LOGGER.warn("Could not remove {}'s crafting tree mixin from {}", label, configName, throwable);
            return false;
        }
    }

    /**
     * Tries the node Mixin already holds first. The second path strips a copy made through accept
     * and returns true only if reloadMixin also accepts that copy.
     */
    private static boolean detachInsaneRedirect(Object insane) {
        ClassNode node = MixinConfigAccess.classNode(insane);
        if (node == null) return false;
        if (removeConflicts(node)) {
            LOGGER.info("Kept ACO's crafting tree memoizer and moved InsaneAE2's provider-card filter into the compatibility bridge");
            return true;
        }
        ClassNode copy = new ClassNode();
        node.accept(copy);
        if (removeConflicts(copy) && MixinConfigAccess.reloadMixin(insane, copy)) {
            LOGGER.info("Kept ACO's crafting tree memoizer and moved InsaneAE2's provider-card filter into the compatibility bridge");
            return true;
        }
        return false;
    }

    /**
     * Mirrors detachInsaneRedirect for the ACO mixin, without logging.
     */
    private static boolean detachAcoRedirect(Object aco) {
        ClassNode node = MixinConfigAccess.classNode(aco);
        if (node == null) return false;
        if (removeConflicts(node)) return true;
        ClassNode copy = new ClassNode();
        node.accept(copy);
        return removeConflicts(copy) && MixinConfigAccess.reloadMixin(aco, copy);
    }

    /**
     * Returns true only when the resolved ACO mixin, read from its bytes and not from Mixin's
     * node, has aco$reuseUnmodifiedPatternCandidates with the (ICraftingService, AEKey) ->
     * Collection signature, and that method makes a static call to
     * CraftingCalculationMemo.patternCandidates(Object, ICraftingService, AEKey). That is the same
     * method CraftingTreePatternBridge resolves by reflection.
     */
    public static boolean canBridge() {
        resolveNames();
        String name = acoMixinName;
        if (name == null) return false;
        ClassNode node = readClass(name);
        if (node == null) return false;

        for (MethodNode method : node.methods) {
            if (!"aco$reuseUnmodifiedPatternCandidates".equals(method.name)
                    || !"(Lappeng/api/networking/crafting/ICraftingService;Lappeng/api/stacks/AEKey;)Ljava/util/Collection;".equals(method.desc)
                    || method.instructions == null) {
                continue;
            }

            for (AbstractInsnNode instruction : method.instructions) {
                if (!(instruction instanceof MethodInsnNode call)) continue;
                if (call.getOpcode() != org.objectweb.asm.Opcodes.INVOKESTATIC) continue;
                if (!"com/syaru/ae2craftingoptimizer/optimization/CraftingCalculationMemo".equals(call.owner)) continue;
                if (!"patternCandidates".equals(call.name)) continue;
                if (!"(Ljava/lang/Object;Lappeng/api/networking/crafting/ICraftingService;Lappeng/api/stacks/AEKey;)Ljava/util/Collection;".equals(call.desc)) continue;
                return true;
            }
        }
        return false;
    }

    private static boolean hasAnnotation(MethodNode method, String descriptor) {
        return hasAnnotation(method.visibleAnnotations, descriptor)
                || hasAnnotation(method.invisibleAnnotations, descriptor);
    }

    private static boolean hasAnnotation(List<AnnotationNode> annotations, String descriptor) {
        if (annotations == null) return false;
        for (AnnotationNode annotation : annotations) {
            if (descriptor.equals(annotation.desc)) return true;
        }
        return false;
    }

    /**
     * Removes by identity, not equals, so only the exact node found earlier is dropped.
     */
    private static boolean remove(List<AnnotationNode> annotations, AnnotationNode annotation) {
        if (annotations == null) return false;
        return annotations.removeIf(candidate -> candidate == annotation);
    }

    /**
     * The redirect node may sit in either the visible or the invisible annotation list, so both
     * lists are tried.
     */
    private static boolean removeAnnotation(MethodNode method, AnnotationNode annotation) {
        boolean removed = remove(method.visibleAnnotations, annotation);
        removed |= remove(method.invisibleAnnotations, annotation);
        return removed;
    }

    private static List<AnnotationNode> annotations(MethodNode method, String descriptor) {
        List<AnnotationNode> found = new ArrayList<>();
        annotations(method.visibleAnnotations, descriptor, found);
        annotations(method.invisibleAnnotations, descriptor, found);
        return found;
    }

    private static void annotations(List<AnnotationNode> source, String descriptor, List<AnnotationNode> target) {
        if (source == null) return;
        for (AnnotationNode annotation : source) {
            if (descriptor.equals(annotation.desc)) target.add(annotation);
        }
    }

    private static List<AnnotationNode> atNodes(AnnotationNode annotation) {
        Object value = annotationValue(annotation, "at");
        if (value instanceof AnnotationNode atNode) return List.of(atNode);
        if (value instanceof List<?> list) {
            List<AnnotationNode> nodes = new ArrayList<>();
            for (Object element : list) {
                if (element instanceof AnnotationNode atNode) nodes.add(atNode);
            }
            return nodes;
        }
        return Collections.emptyList();
    }

    /**
     * ASM keeps annotation values as a flat list that alternates name and value, for example
     * ["method", ["buildChildPatterns"], "at", [...]], so names sit at even indexes. The bound
     * index + 1 < size skips a trailing name that has no value.
     */
    private static Object annotationValue(AnnotationNode annotation, String key) {
        if (annotation == null || annotation.values == null) return null;
        for (int index = 0; index + 1 < annotation.values.size(); index += 2) {
            if (key.equals(annotation.values.get(index))) return annotation.values.get(index + 1);
        }
        return null;
    }

    /**
     * Accepts a single String or a List and drops non-String elements. A null or other value gives
     * an empty list.
     */
    private static List<String> names(Object value) {
        if (value instanceof String text) return List.of(text);
        if (value instanceof List<?> list) {
            List<String> strings = new ArrayList<>();
            for (Object element : list) {
                if (element instanceof String text) strings.add(text);
            }
            return strings;
        }
        return Collections.emptyList();
    }

    private static String string(Object value, String fallback) {
        return value instanceof String text ? text : fallback;
    }

    /**
     * Only looks for the .class resource, so the class itself is never loaded or initialised.
     */
    private static boolean isClassPresent(String className) {
        ClassLoader loader = loader();
        return loader != null && loader.getResource(className.replace('.', '/') + ".class") != null;
    }

    private static ClassNode readClass(String className) {
        ClassNode cached = CLASS_CACHE.get(className);
        if (cached != null) return cached;
        ClassLoader loader = loader();
        if (loader == null) return null;
        try (InputStream stream = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (stream == null) return null;
            ClassNode node = new ClassNode();
            // Skipping frames and debug data is enough here, since only annotations and
            // instructions are inspected.
            new ClassReader(stream).accept(node, ClassReader.SKIP_FRAMES | ClassReader.SKIP_DEBUG);
            CLASS_CACHE.put(className, node);
            return node;
        } catch (IOException | RuntimeException exception) {
            LOGGER.debug("Could not read {} while inspecting the crafting tree mixins", className, exception);
            return null;
        }
    }

    /**
     * Callers only test whether a Conflict is null; its fields are not read.
     */
    private record Conflict(MethodNode method, AnnotationNode annotation) {
    }
}
