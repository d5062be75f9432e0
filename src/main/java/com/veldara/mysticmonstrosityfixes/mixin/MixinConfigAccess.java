/*
 * Reaches by reflection into the Mixin library's internal transformer objects to list loaded mixin
 * configs, find a mixin's info object and its owning config, read its class node and target
 * mapping, ask the config's plugin, reload it from a patched ClassNode, and remove it. configs()
 * gathers config objects from the active transformer's processor and the static Config.allConfigs
 * map, deduplicated by identity and name, and the lookups by name or info object start from that
 * list. Reflective reads go through field, staticField and invoke, which search the class
 * hierarchy and return null on any failure. The public methods are static synchronized, so they
 * never overlap.
 */
package com.veldara.mysticmonstrosityfixes.mixin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;

public final class MixinConfigAccess {

    /**
     * Objects count as configs only when their runtime class name ends with this suffix, for
     * example a class named x.y.MixinConfig.
     */
    private static final String MIXIN_CONFIG_SUFFIX = ".MixinConfig";

    private MixinConfigAccess() {
    }

    /**
     * Order is processor configs, then pending ones, then those resolved from Config.allConfigs;
     * when an object or a name shows up again, the first occurrence wins. Each source sits in its
     * own catch-all block, so a source that fails leaves whatever the list already held.
     */
    public static synchronized List<Object> configs() {
        List<Object> configs = new ArrayList<>();
        // Configs are compared by reference here, so two distinct but equal objects both pass this
        // set and only the name set can catch them.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<String> names = new HashSet<>();

        // Configs known to the active transformer's processor
        try {
            Class<?> environment = Class.forName("org.spongepowered.asm.mixin.MixinEnvironment");
            Object current = environment.getMethod("getDefaultEnvironment").invoke(null);
            Object transformer = environment.getMethod("getActiveTransformer").invoke(current);
            if (transformer != null) {
                // A missing processor field yields null, and addConfigs ignores anything that is
                // not Iterable, so this source then adds nothing.
                Object processor = field(transformer, "processor");
                addConfigs(configs, names, seen, field(processor, "configs"));
                addConfigs(configs, names, seen, field(processor, "pendingConfigs"));
            }
        } catch (Throwable ignored) {
        }

        // Configs registered through Config handles
        try {
            Class<?> handle = Class.forName("org.spongepowered.asm.mixin.transformer.Config");
            Object allConfigs = staticField(handle, "allConfigs");
            if (allConfigs instanceof Map<?, ?> map) {
                List<Object> resolved = new ArrayList<>();
                // Each handle's get resolves its config; handles that return null are dropped
                // before deduplication.
                for (Object configHandle : map.values()) {
                    Object config = invoke(configHandle, "get");
                    if (config != null) {
                        resolved.add(config);
                    }
                }
                addConfigs(configs, names, seen, resolved);
            }
        } catch (Throwable ignored) {
        }

        return configs;
    }

    /**
     * A config is marked seen before its name is checked, and one without a String name skips the
     * name check. Example: two distinct objects both named "a.json" keep only the first, while two
     * unnamed ones are both kept.
     */
    private static void addConfigs(List<Object> configs, Set<String> names, Set<Object> seen, Object value) {
        if (!(value instanceof Iterable<?> iterable)) {
            return;
        }

        for (Object config : iterable) {
            if (config == null || !config.getClass().getName().endsWith(MIXIN_CONFIG_SUFFIX) || !seen.add(config)) {
                continue;
            }
            Object configuredName = invoke(config, "getName");
            if (configuredName instanceof String name && !names.add(name)) {
                continue;
            }
            configs.add(config);
        }
    }

    /**
     * One seen set spans all configs, so an info object reachable from several configs is tested
     * once, and the first match in configs() order wins.
     */
    public static synchronized Object findMixin(String className) {
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object config : configs()) {
            Object found = findMixin(config, className, seen);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Searches mixins, then pendingMixins, then every Iterable value of mixinMapping, matching by
     * classNameOf; an info object already in seen is not tested again.
     */
    private static Object findMixin(Object config, String className, Set<Object> seen) {
        for (String fieldName : List.of("mixins", "pendingMixins")) {
            Object value = field(config, fieldName);
            if (!(value instanceof Iterable<?> iterable)) {
                continue;
            }
            for (Object info : iterable) {
                if (info != null && seen.add(info) && className.equals(classNameOf(info))) {
                    return info;
                }
            }
        }

        Object mapping = field(config, "mixinMapping");
        if (mapping instanceof Map<?, ?> map) {
            for (Object value : map.values()) {
                if (!(value instanceof Iterable<?> iterable)) {
                    continue;
                }
                for (Object info : iterable) {
                    if (info != null && seen.add(info) && className.equals(classNameOf(info))) {
                        return info;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Matches by reference, not by name, returning the first config in configs() order that holds
     * this exact object.
     */
    public static synchronized Object configFor(Object mixinInfo) {
        for (Object config : configs()) {
            if (contains(config, mixinInfo)) {
                return config;
            }
        }
        return null;
    }

    /**
     * Looks in the same three places as the private findMixin, comparing by identity.
     */
    private static boolean contains(Object config, Object mixinInfo) {
        for (String fieldName : List.of("mixins", "pendingMixins")) {
            Object value = field(config, fieldName);
            if (!(value instanceof Iterable<?> iterable)) {
                continue;
            }
            for (Object info : iterable) {
                if (info == mixinInfo) {
                    return true;
                }
            }
        }

        Object mapping = field(config, "mixinMapping");
        if (mapping instanceof Map<?, ?> map) {
            for (Object value : map.values()) {
                if (!(value instanceof Iterable<?> iterable)) {
                    continue;
                }
                for (Object info : iterable) {
                    if (info == mixinInfo) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * A null configName reads every config; otherwise only configs whose getName is a String equal
     * to it are read. The LinkedHashSet keeps first-seen order and drops a name listed both as a
     * string entry and through an info object.
     */
    public static synchronized List<String> mixinClassNames(String configName) {
        Set<String> names = new LinkedHashSet<>();
        for (Object config : configs()) {
            Object configuredName = invoke(config, "getName");
            if (configName != null && (!(configuredName instanceof String name) || !configName.equals(name))) {
                continue;
            }

            String mixinPackage = mixinPackage(config);

            for (String fieldName : List.of("mixinClasses", "mixinClassesClient", "mixinClassesServer")) {
                Object items = field(config, fieldName);
                if (!(items instanceof Iterable<?> iterable)) {
                    continue;
                }
                for (Object element : iterable) {
                    if (!(element instanceof String simple) || simple.isEmpty()) {
                        continue;
                    }
                    // A short name gets the config package put in front unless it already starts
                    // with it: with package "pkg.mixins." the entry "Bar" becomes
                    // "pkg.mixins.Bar", while "pkg.mixins.Bar" stays as it is.
                    names.add(!mixinPackage.isEmpty() && !simple.startsWith(mixinPackage)
                        ? mixinPackage + simple : simple);
                }
            }

            for (String fieldName : List.of("mixins", "pendingMixins")) {
                Object items = field(config, fieldName);
                if (!(items instanceof Iterable<?> iterable)) {
                    continue;
                }
                for (Object info : iterable) {
                    // Info objects whose class name cannot be read are left out.
                    String className = classNameOf(info);
                    if (className != null) {
                        names.add(className);
                    }
                }
            }
        }
        return new ArrayList<>(names);
    }

    /**
     * The state field is preferred and pendingState is read only when state is null; no state, or
     * a classNode that is not a ClassNode, gives null.
     */
    public static synchronized ClassNode classNode(Object mixinInfo) {
        Object state = field(mixinInfo, "state");
        if (state == null) {
            state = field(mixinInfo, "pendingState");
        }
        if (state == null) {
            return null;
        }
        Object node = field(state, "classNode");
        return node instanceof ClassNode classNode ? classNode : null;
    }

    // Null when the config has no usable target mapping
    public static synchronized Boolean targets(Object mixinInfo, String targetClassName) {
        Object config = configFor(mixinInfo);
        if (config == null) {
            return null;
        }
        Object value = field(config, "mixinMapping");
        if (!(value instanceof Map<?, ?> mapping) || mapping.isEmpty()) {
            return null;
        }
        // True only when the list under targetClassName holds this very info object; a missing key
        // or a non-Iterable value gives false, not null.
        Object list = mapping.get(targetClassName);
        if (list instanceof Iterable<?> iterable) {
            for (Object info : iterable) {
                if (info == mixinInfo) {
                    return true;
                }
            }
        }
        return false;
    }

    // Asks the config's plugin; null when there is no plugin or no answer
    public static synchronized Boolean shouldApply(Object mixinInfo, String targetClassName) {
        Object config = configFor(mixinInfo);
        if (config == null) {
            return null;
        }
        Object plugin = invoke(config, "getPlugin");
        if (plugin == null) {
            return null;
        }
        try {
            for (Method method : plugin.getClass().getMethods()) {
                if (method.getName().equals("shouldApplyMixin") && method.getParameterCount() == 2) {
                    Object result = method.invoke(plugin, targetClassName, classNameOf(mixinInfo));
                    return result instanceof Boolean applies ? applies : null;
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Looks only at methods declared on the info object's own runtime class, not its superclasses.
     * True means the method was found and returned normally; false covers both a missing method
     * and an exception thrown by it.
     */
    public static synchronized boolean reloadMixin(Object mixinInfo, ClassNode patched) {
        try {
            for (Method method : mixinInfo.getClass().getDeclaredMethods()) {
                if (method.getName().equals("reloadMixin") && method.getParameterCount() == 1
                    && method.getParameterTypes()[0] == ClassNode.class) {
                    method.setAccessible(true);
                    method.invoke(mixinInfo, patched);
                    return true;
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Matches configs() by name first; only when none matches is Config.allConfigs read directly
     * with the name as key, resolving the handle with get.
     */
    public static synchronized Object findConfig(String configName) {
        if (configName == null) {
            return null;
        }
        for (Object config : configs()) {
            if (configName.equals(configName(config))) {
                return config;
            }
        }

        try {
            Class<?> handle = Class.forName("org.spongepowered.asm.mixin.transformer.Config");
            Object allConfigs = staticField(handle, "allConfigs");
            if (!(allConfigs instanceof Map<?, ?> map)) {
                return null;
            }
            Object configHandle = map.get(configName);
            if (configHandle == null) {
                return null;
            }
            return invoke(configHandle, "get");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Strips the name from the three string lists, then removes the matching info object from the
     * config. Because && binds tighter than ||, removed string entries count only when prepared is
     * not true, while a removed info object always counts.
     */
    public static synchronized boolean removeMixinClass(Object config, String className) {
        if (config == null || className == null) {
            return false;
        }
        // Entries are named relative to the config's package, as in mixinClassNames: "fixes.Foo"
        // in package "a.mixin" is "a.mixin.fixes.Foo".
        String mixinPackage = mixinPackage(config);
        boolean stringsRemoved = false;
        for (String fieldName : List.of("mixinClasses", "mixinClassesClient", "mixinClassesServer")) {
            Object value = field(config, fieldName);
            if (value instanceof List<?> list) {
                // Only fields that hold a List are edited, and |= keeps the result true once any
                // list changed.
                stringsRemoved |= removeStringEntries(list, className, mixinPackage);
            }
        }

        // A fresh seen set is used, so this search is not narrowed by earlier lookups.
        Object mixinInfo = findMixin(config, className, Collections.newSetFromMap(new IdentityHashMap<>()));
        boolean infoRemoved = mixinInfo != null && removeFromConfig(config, mixinInfo);
        // A missing field or any non-Boolean value counts as not prepared.
        boolean prepared = Boolean.TRUE.equals(field(config, "prepared"));

        // Removing only the class name counts solely before the config has been prepared
        return infoRemoved || stringsRemoved && !prepared;
    }

    /** The config's mixin package ending in a dot, or "" when it has none. */
    private static String mixinPackage(Object config) {
        Object configuredPackage = invoke(config, "getMixinPackage");
        String mixinPackage = configuredPackage instanceof String value ? value : "";
        if (!mixinPackage.isEmpty() && !mixinPackage.endsWith(".")) {
            mixinPackage = mixinPackage + ".";
        }
        return mixinPackage;
    }

    /**
     * Removes every matching entry, not only the first. An entry matches when it equals className
     * or when the package plus the entry does. If the iterator refuses removal, the exception ends
     * the loop and the flag reports only removals made before it.
     */
    private static boolean removeStringEntries(List<?> list, String className, String mixinPackage) {
        boolean removed = false;
        try {
            Iterator<?> iterator = list.iterator();
            while (iterator.hasNext()) {
                Object element = iterator.next();
                if (element instanceof String entry
                    && (entry.equals(className) || className.equals(mixinPackage + entry))) {
                    iterator.remove();
                    removed = true;
                }
            }
        } catch (Throwable ignored) {
        }
        return removed;
    }

    /**
     * The owning config comes from configFor, so an info object held by no config in configs() is
     * left alone and false is returned.
     */
    public static synchronized boolean removeMixin(Object mixinInfo) {
        Object config = configFor(mixinInfo);
        return config != null && removeFromConfig(config, mixinInfo);
    }

    /**
     * The config's own removeMixin, if declared on its runtime class with one parameter, runs
     * first and counts as a removal once it returns; the three direct edits below run in every
     * case. The result is true when any of the four steps reports removal.
     */
    private static boolean removeFromConfig(Object config, Object mixinInfo) {
        boolean removed = false;
        try {
            for (Method method : config.getClass().getDeclaredMethods()) {
                if (method.getName().equals("removeMixin") && method.getParameterCount() == 1) {
                    method.setAccessible(true);
                    method.invoke(config, mixinInfo);
                    removed = true;
                    break;
                }
            }
        } catch (Throwable ignored) {
        }

        // Each |= keeps earlier successes, so a later step that finds nothing does not clear the
        // result.
        removed |= removeFromList(config, "mixins", mixinInfo);
        removed |= removeFromList(config, "pendingMixins", mixinInfo);
        removed |= removeFromMapping(config, mixinInfo);
        return removed;
    }

    /**
     * Removes every entry that is the same object as element, comparing by reference.
     */
    private static boolean removeFromList(Object owner, String fieldName, Object element) {
        Object value = field(owner, fieldName);
        if (!(value instanceof List<?> list)) {
            return false;
        }
        boolean removed = false;
        try {
            Iterator<?> iterator = list.iterator();
            while (iterator.hasNext()) {
                if (iterator.next() == element) {
                    iterator.remove();
                    removed = true;
                }
            }
        } catch (Throwable ignored) {
        }
        // Fallback for lists whose iterator does not support removal
        if (!removed) {
            try {
                // Unlike the loop above, List.remove matches by equals and removes one entry at
                // most.
                removed = list.remove(element);
            } catch (Throwable ignored) {
            }
        }
        return removed;
    }

    /**
     * Removes element by reference from every List value and drops each map entry whose list ends
     * up empty, including lists that were already empty. Values that are not Lists are skipped.
     */
    private static boolean removeFromMapping(Object owner, Object element) {
        Object value = field(owner, "mixinMapping");
        if (!(value instanceof Map<?, ?> map)) {
            return false;
        }
        boolean removed = false;
        try {
            Iterator<? extends Map.Entry<?, ?>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<?, ?> entry = iterator.next();
                if (entry.getValue() instanceof List<?> list) {
                    Iterator<?> listIterator = list.iterator();
                    while (listIterator.hasNext()) {
                        if (listIterator.next() == element) {
                            listIterator.remove();
                            removed = true;
                        }
                    }
                    if (list.isEmpty()) {
                        iterator.remove();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // Runs both when nothing matched and when the loop above threw; list.remove matches by
        // equals and takes one entry per list, then removeIf drops entries whose list is empty.
        if (!removed) {
            try {
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    if (entry.getValue() instanceof List<?> list && list.remove(element)) {
                        removed = true;
                    }
                }
                map.entrySet().removeIf(entry -> {
                    Object entryValue = entry.getValue();
                    return entryValue instanceof List<?> list && list.isEmpty();
                });
            } catch (Throwable ignored) {
            }
        }
        return removed;
    }

    private static String configName(Object config) {
        Object name = invoke(config, "getName");
        return name instanceof String string ? string : null;
    }

    /**
     * Prefers a zero-parameter getClassName method and falls back to a className field; null when
     * neither yields a String.
     */
    private static String classNameOf(Object mixinInfo) {
        Object name = invoke(mixinInfo, "getClassName");
        if (name instanceof String string) {
            return string;
        }
        Object field = field(mixinInfo, "className");
        return field instanceof String fieldValue ? fieldValue : null;
    }

    /**
     * Appends matching elements without the identity and name checks that addConfigs applies.
     */
    private static void addAll(List<Object> configs, Object value) {
        if (!(value instanceof Iterable<?> iterable)) {
            return;
        }
        for (Object element : iterable) {
            if (element != null && element.getClass().getName().endsWith(MIXIN_CONFIG_SUFFIX)) {
                configs.add(element);
            }
        }
    }

    /**
     * Finds a zero-parameter method by name anywhere up the superclass chain. Null comes back for
     * a null target, a missing method, or any Throwable, including one thrown by the method
     * itself.
     */
    private static Object invoke(Object target, String name) {
        if (target == null) {
            return null;
        }
        try {
            Method method = findMethod(target.getClass(), name, 0);
            if (method == null) {
                return null;
            }
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Walks from the runtime class up through superclasses, not interfaces; getDeclaredMethods has
     * no set order, so among same-named methods of equal arity in one class any one may be
     * returned.
     */
    private static Method findMethod(Class<?> type, String name, int parameters) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameters) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * The nearest declaration wins, so a subclass field hides a superclass field of the same name.
     */
    private static Object field(Object target, String name) {
        if (target == null) {
            return null;
        }
        try {
            Field field = findField(target.getClass(), name);
            if (field == null) {
                return null;
            }
            field.setAccessible(true);
            return field.get(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reading a non-static field with a null target throws, which is caught and gives null.
     */
    private static Object staticField(Class<?> type, String name) {
        try {
            Field field = findField(type, name);
            if (field == null) {
                return null;
            }
            field.setAccessible(true);
            return field.get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * setAccessible can throw when a module does not open the package; that exception leaves this
     * loop and is caught by the catch-all in field or staticField.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

}
