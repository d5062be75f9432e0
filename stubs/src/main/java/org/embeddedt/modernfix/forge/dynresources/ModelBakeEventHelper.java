// Stand-in for ModernFix's bake event helper: only the members the mod calls.
package org.embeddedt.modernfix.forge.dynresources;

import com.google.common.collect.ForwardingMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;

public class ModelBakeEventHelper {
    /**
     * The model map one mod sees in the bake event: every known location, each baked as it is
     * reached.
     */
    public static class EmulatedModelRegistry extends ForwardingMap<ResourceLocation, BakedModel> {
        private final String modId;
        private final Set<ResourceLocation> ourModelLocations;
        private final Map<ResourceLocation, BakedModel> realRegistry;

        public EmulatedModelRegistry(String modId, Set<ResourceLocation> ourModelLocations,
                Map<ResourceLocation, BakedModel> realRegistry) {
            this.modId = modId;
            this.ourModelLocations = ourModelLocations;
            this.realRegistry = realRegistry;
        }

        @Override
        protected Map<ResourceLocation, BakedModel> delegate() {
            return realRegistry;
        }

        @Override
        public Set<ResourceLocation> keySet() {
            return ourModelLocations;
        }

        @Override
        public Set<Entry<ResourceLocation, BakedModel>> entrySet() {
            return Maps.asMap(ourModelLocations, this::get).entrySet();
        }

        @Override
        public void replaceAll(BiFunction<? super ResourceLocation, ? super BakedModel, ? extends BakedModel> function) {
            for (ResourceLocation location : ourModelLocations) put(location, function.apply(location, get(location)));
        }
    }
}
