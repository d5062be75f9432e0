/*
 * Builds live Set views over a model registry map. Iteration and size follow a separate set of
 * locations, while membership and values are read from the map. keySet and entrySet wrap the two
 * collections they are given. Entries are ViewEntry objects that reach into the map on every call,
 * so later changes to either collection show through the views.
 */
package com.veldara.mysticmonstrosityfixes.model;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;

public final class BakeEventModelView {
    private BakeEventModelView() {
    }

    /**
     * Walks and counts locations but answers contains from registry keys, so a key held only by
     * registry tests as contained yet is never iterated.
     */
    public static Set<ResourceLocation> keySet(final Map<ResourceLocation, BakedModel> registry,
            final Set<ResourceLocation> locations) {
        return new AbstractSet<>() {
            @Override
            public Iterator<ResourceLocation> iterator() {
                return locations.iterator();
            }

            @Override
            public int size() {
                return locations.size();
            }

            @Override
            public boolean isEmpty() {
                return locations.isEmpty();
            }

            @Override
            public boolean contains(final Object object) {
                return registry.containsKey(object);
            }
        };
    }

    public static Set<Entry<ResourceLocation, BakedModel>> entrySet(
            final Map<ResourceLocation, BakedModel> registry,
            final Set<ResourceLocation> locations) {
        return new AbstractSet<>() {
            @Override
            public Iterator<Entry<ResourceLocation, BakedModel>> iterator() {
                // Each call takes a fresh iterator over locations, so separate loops over the view
                // advance independently.
                final Iterator<ResourceLocation> iterator = locations.iterator();
                return new Iterator<>() {
                    @Override
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    @Override
                    public Entry<ResourceLocation, BakedModel> next() {
                        // The value is not read here; the model is fetched from registry only when
                        // getValue is called on the entry.
                        return new ViewEntry(registry, iterator.next());
                    }
                };
            }

            @Override
            public int size() {
                return locations.size();
            }

            @Override
            public boolean isEmpty() {
                return locations.isEmpty();
            }

            @Override
            public boolean contains(final Object object) {
                // Only the entry's key is checked, so an entry with any value counts as contained
                // when its key is in registry.
                return object instanceof Entry<?, ?> entry && registry.containsKey(entry.getKey());
            }

            @Override
            public boolean removeAll(final Collection<?> collection) {
                // Throws for every argument, including an empty collection.
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Holds only the map and the key, so every getValue and setValue goes straight to registry,
     * and a value set here is what later lookups in the map see.
     */
    private static final class ViewEntry implements Entry<ResourceLocation, BakedModel> {
        private final Map<ResourceLocation, BakedModel> registry;
        private final ResourceLocation location;

        private ViewEntry(final Map<ResourceLocation, BakedModel> registry,
                final ResourceLocation location) {
            this.registry = registry;
            this.location = location;
        }

        @Override
        public ResourceLocation getKey() {
            return this.location;
        }

        @Override
        public BakedModel getValue() {
            return this.registry.get(this.location);
        }

        @Override
        public BakedModel setValue(final BakedModel value) {
            return this.registry.put(this.location, value);
        }
    }
}
