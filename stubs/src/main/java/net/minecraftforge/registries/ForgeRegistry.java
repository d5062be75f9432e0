// Stand-in for Forge's ForgeRegistry: names to values, aliases from old names to new ones, and sync
// from another stage's copy of the registry.
package net.minecraftforge.registries;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final BiMap<ResourceLocation, V> names = HashBiMap.create();
    private final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();

    public ForgeRegistry() {
    }

    public ForgeRegistry(RegistryManager stage, ResourceLocation name) {
        stage.add(name, this);
    }

    @Override
    public void register(ResourceLocation key, V value) {
        add(key, value);
    }

    /** A key that already resolves to a value is a second registration of that key. */
    int add(ResourceLocation key, V value) {
        V oldEntry = getRaw(key);
        if (oldEntry != null) {
            throw new IllegalStateException("Attempted to register the same key twice: " + key);
        }
        names.put(key, value);
        return names.size() - 1;
    }

    public void addAlias(ResourceLocation src, ResourceLocation dst) {
        aliases.put(src, dst);
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        return names.containsKey(key);
    }

    @Override
    public V getValue(ResourceLocation key) {
        return getRaw(key);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return names.inverse().get(value);
    }

    @Override
    public Iterator<V> iterator() {
        return names.values().iterator();
    }

    public Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(names.keySet());
    }

    /** The value under the key, else under the names its aliases lead to. */
    V getRaw(ResourceLocation key) {
        // An unknown key gives null here, where a Forge registry with a default value gives that
        // default.
        V ret = names.get(key);
        key = aliases.get(key);
        while (ret == null && key != null) {
            ret = names.get(key);
            key = aliases.get(key);
        }
        return ret;
    }

    /** Replaces this registry's entries with those of the registry it syncs from. */
    public void sync(ResourceLocation name, ForgeRegistry<V> from) {
        // Only entries are copied and the name is ignored; Forge's sync also replaces the aliases
        // and ids with from's.
        names.clear();
        for (ResourceLocation key : from.getKeys()) {
            add(key, from.getRaw(key));
        }
    }
}
