/*
 * Narrows the pattern candidates that a crafting job may use. A pattern is kept only when at least
 * one provider holding it accepts the job's request source, given the automation and player cards
 * installed in that provider. The other mods' config, provider classes and cards are found once by
 * reflection and held in a FilterRuntime, which is created lazily and cached even when creation
 * fails. Whenever a needed piece is missing, from the runtime to the job's requester, action
 * source, node or grid, filter returns the original collection unchanged; otherwise it returns a
 * new list.
 */
package com.veldara.mysticmonstrosityfixes.ae2;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.me.service.CraftingService;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ItemLike;

import org.slf4j.Logger;

public final class InsanePatternFilter {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Caches the getSimRequester method per job class; the set below records classes that lack it,
     * so each class is normally scanned only once.
     */
    private static final Map<Class<?>, Method> SIM_REQUESTERS = new ConcurrentHashMap<>();
    private static final Set<Class<?>> MISSING_SIM_REQUESTERS = ConcurrentHashMap.newKeySet();
    private static volatile FilterRuntime runtime;
    private static volatile boolean resolved;

    private InsanePatternFilter() {}

    public static Collection<IPatternDetails> filter(Object job, ICraftingService service, Collection<IPatternDetails> original) {
        // Null and empty inputs are returned as given.
        if (job == null || original == null || original.isEmpty()) return original;
        var filter = runtime();
        if (filter == null || !filter.cardsEnabled()) return original;
        ICraftingSimulationRequester requester = filter.simRequester(job);
        if (requester == null) return original;
        var source = requester.getActionSource();
        if (source == null) return original;
        var node = requester.getGridNode();
        if (node == null) return original;
        var grid = node.getGrid();
        if (grid == null) return original;
        // A source can have both a player and a machine; allowed then treats the request as a
        // player request.
        boolean fromPlayer = source.player().isPresent();
        boolean fromMachine = source.machine().isPresent();
        List<IPatternDetails> filtered = new ArrayList<>(original.size());
        // Kept patterns stay in their original order.
        for (IPatternDetails pattern : original) if (allowed(pattern, service, grid, fromPlayer, fromMachine, filter)) filtered.add(pattern);
        return filtered;
    }

    // A pattern is allowed if any of its providers accepts the request source per its installed cards
    private static boolean allowed(IPatternDetails pattern, ICraftingService service, IGrid grid, boolean fromPlayer, boolean fromMachine, FilterRuntime filter) {
        // Without the full crafting service the providers cannot be listed, so the pattern is
        // kept.
        if (!(service instanceof CraftingService full)) return true;
        List<ICraftingProvider> byPattern = new ArrayList<>();
        for (ICraftingProvider provider : full.getProviders(pattern)) byPattern.add(provider);
        // A pattern that no provider offers is dropped.
        if (byPattern.isEmpty()) return false;
        // Scans the grid's nodes to find the node behind each provider, because the cards are read
        // from the node's owner.
        for (IGridNode node : grid.getNodes()) {
            ICraftingProvider provider = node.getService(ICraftingProvider.class);
            if (provider == null || !byPattern.contains(provider)) continue;
            var upgrades = filter.upgrades(node.getOwner());
            // An owner that is not one of the known provider types has no readable cards and
            // accepts every request.
            if (upgrades == null) return true;
            boolean automation = filter.hasCard(upgrades, filter.automationCard);
            boolean player = filter.hasCard(upgrades, filter.playerCard);
            // For example, a provider with only the automation card accepts a request with a
            // machine and no player and rejects one with a player; with both cards or neither, it
            // accepts everything.
            if (automation && !player) {
                if (fromMachine && !fromPlayer) return true;
            } else if (player && !automation) {
                if (fromPlayer) return true;
            } else {
                return true;
            }
        }
        // Reached when every matching provider's cards rejected the source, or when no node in the
        // grid carried one of the pattern's providers.
        return false;
    }

    private static FilterRuntime runtime() {
        // resolved is written after runtime, so a thread that sees it true also sees the stored
        // runtime, including null after a failure.
        if (resolved) return runtime;
        synchronized (InsanePatternFilter.class) {
            if (resolved) return runtime;
            try {
                runtime = FilterRuntime.create();
            } catch (Throwable error) {
                LOGGER.debug("InsaneAE2 provider-card filter is unavailable; keeping ACO's pattern candidates", error);
                runtime = null;
            }
            resolved = true;
            return runtime;
        }
    }

    private static Class<?> classFor(String name) throws ClassNotFoundException {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        // Loads the class without initializing it, trying the thread's context loader first and
        // then this class's own loader.
        if (context != null) try { return Class.forName(name, false, context); } catch (ClassNotFoundException ignored) {}
        return Class.forName(name, false, InsanePatternFilter.class.getClassLoader());
    }

    private static Method simRequesterAccessor(Class<?> type) {
        if (MISSING_SIM_REQUESTERS.contains(type)) return null;
        Method method = SIM_REQUESTERS.get(type);
        if (method != null) return method;
        method = method(type, "getSimRequester", 0);
        // Misses are remembered too, so a job class without the accessor is not scanned again.
        if (method == null) MISSING_SIM_REQUESTERS.add(type);
        else SIM_REQUESTERS.put(type, method);
        return method;
    }

    private static Method method(Class<?> type, String name, int parameters) {
        // Walks the superclass chain but not interfaces, and returns the first declared method
        // with the given name and parameter count, whatever its parameter types.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != parameters) continue;
                // A failure to make the method accessible is ignored; the method is still
                // returned, and any later invoke failure is caught by the callers.
                try { method.setAccessible(true); } catch (Throwable ignored) {}
                return method;
            }
        }
        return null;
    }

    private static final class FilterRuntime {
        /**
         * configValue and configGet are null when the config could not be reached, and
         * cardsEnabled treats that as enabled.
         */
        private final Object configValue;
        private final Method configGet;
        private final Class<?> blockEntityType;
        private final Method blockEntityUpgrades;
        private final Class<?> partType;
        private final Method partUpgrades;
        /**
         * A card is null when its registry entry could not be resolved; hasCard then reports it as
         * not installed.
         */
        private final Object automationCard;
        private final Object playerCard;

        private FilterRuntime(Object configValue, Method configGet, Class<?> blockEntityType, Method blockEntityUpgrades,
                              Class<?> partType, Method partUpgrades, Object automationCard, Object playerCard) {
            this.configValue = configValue; this.configGet = configGet; this.blockEntityType = blockEntityType;
            this.blockEntityUpgrades = blockEntityUpgrades; this.partType = partType; this.partUpgrades = partUpgrades;
            this.automationCard = automationCard; this.playerCard = playerCard;
        }

        private static FilterRuntime create() {
            // Each lookup is guarded separately, so a missing class leaves only its own fields
            // null.
            Object configValue = null; Method configGet = null;
            try {
                Class<?> config = classFor("net.oktawia.insaneae2addons.InsaneConfig");
                Object common = config.getField("COMMON").get(null);
                configValue = common.getClass().getField("PROVIDER_CARDS_ENABLED").get(common);
                configGet = method(configValue.getClass(), "get", 0);
            } catch (Throwable ignored) {}
            Class<?> blockEntity = null; Method blockUpgrades = null;
            Class<?> part = null; Method partUpgrades = null;
            try {
                blockEntity = classFor("net.oktawia.crazyae2addons.entities.CrazyPatternProviderBE");
                blockUpgrades = method(blockEntity, "getUpgrades", 0);
            } catch (Throwable ignored) { blockEntity = null; }
            try {
                part = classFor("net.oktawia.crazyae2addons.parts.CrazyPatternProviderPart");
                partUpgrades = method(part, "getUpgrades", 0);
            } catch (Throwable ignored) { part = null; }
            return new FilterRuntime(configValue, configGet, blockEntity, blockUpgrades, part, partUpgrades,
                    card("AUTOMATION_UPGRADE_CARD"), card("PLAYER_UPGRADE_CARD"));
        }

        private static Object card(String field) {
            try {
                Class<?> registrar = classFor("net.oktawia.insaneae2addons.defs.regs.InsaneItemRegistrar");
                Object register = registrar.getField(field).get(null);
                Method get = method(register.getClass(), "get", 0);
                // A register without a zero-argument get yields null.
                return get == null ? null : get.invoke(register);
            } catch (Throwable ignored) {
                return null;
            }
        }

        private boolean cardsEnabled() {
            if (configValue == null || configGet == null) return true;
            try {
                Object value = configGet.invoke(configValue);
                // Only a Boolean false turns the cards off; any other value counts as enabled.
                return !(value instanceof Boolean boolValue) || boolValue;
            } catch (Throwable ignored) {
                return true;
            }
        }

        private ICraftingSimulationRequester simRequester(Object job) {
            if (job == null) return null;
            try {
                // A missing accessor, or a result that is not a requester, gives null, which makes
                // filter keep the original candidates.
                Method method = simRequesterAccessor(job.getClass());
                if (method == null) return null;
                Object value = method.invoke(job);
                return value instanceof ICraftingSimulationRequester requester ? requester : null;
            } catch (Throwable ignored) {
                return null;
            }
        }

        private IUpgradeInventory upgrades(Object owner) {
            if (owner == null) return null;
            try {
                // The block entity type is tried before the part type; a getter that throws or
                // returns something other than an inventory gives null.
                if (blockEntityType != null && blockEntityType.isInstance(owner) && blockEntityUpgrades != null) {
                    Object value = blockEntityUpgrades.invoke(owner);
                    if (value instanceof IUpgradeInventory inventory) return inventory;
                }
                if (partType != null && partType.isInstance(owner) && partUpgrades != null) {
                    Object value = partUpgrades.invoke(owner);
                    if (value instanceof IUpgradeInventory inventory) return inventory;
                }
            } catch (Throwable ignored) {}
            return null;
        }

        private boolean hasCard(IUpgradeInventory upgrades, Object card) {
            // A null or non-ItemLike card reads as not installed, so with both cards missing every
            // provider is unrestricted.
            if (!(card instanceof ItemLike item)) return false;
            try { return upgrades.isInstalled(item); } catch (Throwable ignored) { return false; }
        }
    }
}
