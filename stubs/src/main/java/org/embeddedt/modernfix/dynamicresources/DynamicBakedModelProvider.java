// Stand-in for ModernFix's on-demand model map: only the members the mod calls. get bakes a model
// the first time it is asked for; keySet holds the models loaded so far.
package org.embeddedt.modernfix.dynamicresources;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;

public class DynamicBakedModelProvider extends AbstractMap<ResourceLocation, BakedModel> {
    private final Function<ResourceLocation, BakedModel> baker;
    private final Map<ResourceLocation, BakedModel> loadedBakedModels = new HashMap<>();
    private final Map<ResourceLocation, BakedModel> permanentOverrides = Collections.synchronizedMap(new HashMap<>());

    public DynamicBakedModelProvider(Function<ResourceLocation, BakedModel> baker) {
        this.baker = baker;
    }

    @Override
    public BakedModel get(Object key) {
        BakedModel model = permanentOverrides.get(key);
        if (model != null || !(key instanceof ResourceLocation location)) return model;
        return loadedBakedModels.computeIfAbsent(location, baker);
    }

    @Override
    public BakedModel put(ResourceLocation key, BakedModel value) {
        BakedModel old = get(key);
        permanentOverrides.put(key, value);
        return old;
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return loadedBakedModels.keySet();
    }

    @Override
    public Set<Entry<ResourceLocation, BakedModel>> entrySet() {
        return loadedBakedModels.entrySet();
    }
}
