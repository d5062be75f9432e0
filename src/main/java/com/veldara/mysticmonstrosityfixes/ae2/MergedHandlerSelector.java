/*
 * Registers itself once as a custom Mixin target selector under its namespace. Mixin then builds
 * an instance for each selector string through parse and asks match about each candidate method. A
 * method matches when its name equals the given name or ends with '$' followed by it. The
 * configure, validate, attach and next hooks all return this same instance unchanged.
 */
package com.veldara.mysticmonstrosityfixes.ae2;

import org.spongepowered.asm.mixin.injection.selectors.ElementNode;
import org.spongepowered.asm.mixin.injection.selectors.ISelectorContext;
import org.spongepowered.asm.mixin.injection.selectors.ITargetSelector;
import org.spongepowered.asm.mixin.injection.selectors.ITargetSelectorDynamic;
import org.spongepowered.asm.mixin.injection.selectors.MatchResult;
import org.spongepowered.asm.mixin.injection.selectors.TargetSelector;

/**
 * Selects, by the name it had in its own mixin, one handler that another mixin merged into the
 * target: Mixin renames merged handlers (redirect$zbk000$name) and its regex selectors skip merged
 * methods. Written as @mysticmonstrosityfixes:mergedhandler(name).
 */
@ITargetSelectorDynamic.SelectorId(namespace = "mysticmonstrosityfixes", value = "mergedhandler")
public final class MergedHandlerSelector implements ITargetSelectorDynamic {
    /**
     * Guards against a second TargetSelector.register call. register is synchronized so the check
     * and the set happen together.
     */
    private static volatile boolean registered;
    private final String name;

    private MergedHandlerSelector(String name) {
        this.name = name;
    }

    public static synchronized void register() {
        if (registered) return;
        TargetSelector.register(MergedHandlerSelector.class, "mysticmonstrosityfixes");
        registered = true;
    }

    public static MergedHandlerSelector parse(String input, ISelectorContext context) {
        // The input string becomes the name unchanged, and context is not used.
        return new MergedHandlerSelector(input);
    }

    @Override
    public <TNode> MatchResult match(ElementNode<TNode> node) {
        String candidate = node == null ? null : node.getName();
        // A null node or a nameless one never matches. For example, with name foo, both foo and
        // a$zbk001$foo match, but xfoo does not, because the '$' is required.
        return candidate != null && (candidate.equals(name) || candidate.endsWith("$" + name)) ? MatchResult.EXACT_MATCH : MatchResult.NONE;
    }

    @Override
    public ITargetSelector next() {
        return this;
    }

    @Override
    public ITargetSelector configure(Configure request, String... args) {
        return this;
    }

    @Override
    public ITargetSelector validate() {
        return this;
    }

    @Override
    public ITargetSelector attach(ISelectorContext context) {
        return this;
    }

    @Override
    public int getMinMatchCount() {
        // A minimum of 0 means that finding no handler is not an error for this selector, and at
        // most one method may match.
        return 0;
    }

    @Override
    public int getMaxMatchCount() {
        return 1;
    }
}
