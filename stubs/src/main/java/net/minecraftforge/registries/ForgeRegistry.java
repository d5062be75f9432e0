// Stand-in for Forge's ForgeRegistry: only the members the mod calls.
package net.minecraftforge.registries;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.Iterator;

import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final BiMap<ResourceLocation, V> names = HashBiMap.create();

    @Override
    public void register(ResourceLocation key, V value) {
        names.put(key, value);
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        return names.containsKey(key);
    }

    @Override
    public V getValue(ResourceLocation key) {
        return names.get(key);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return names.inverse().get(value);
    }

    @Override
    public Iterator<V> iterator() {
        return names.values().iterator();
    }
}
