// Stand-in for Forge's RegistryManager: one stage of registries (active, frozen), looked up by name.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class RegistryManager {
    public static final RegistryManager ACTIVE = new RegistryManager("ACTIVE");
    public static final RegistryManager FROZEN = new RegistryManager("FROZEN");

    private final Map<ResourceLocation, ForgeRegistry<?>> registries = new HashMap<>();

    /**
     * The name is dropped; Forge's RegistryManager stores it.
     */
    public RegistryManager(String name) {
    }

    @SuppressWarnings("unchecked")
    public <V> ForgeRegistry<V> getRegistry(ResourceLocation key) {
        return (ForgeRegistry<V>) registries.get(key);
    }

    void add(ResourceLocation name, ForgeRegistry<?> registry) {
        registries.put(name, registry);
    }
}
