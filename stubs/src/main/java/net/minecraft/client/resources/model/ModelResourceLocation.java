// Stand-in for Minecraft's ModelResourceLocation: only the members the mod calls.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public class ModelResourceLocation extends ResourceLocation {
    private final String variant;

    public ModelResourceLocation(ResourceLocation location, String variant) {
        super(location.m_135827_(), location.m_135815_());
        // The variant is kept exactly as given, while Minecraft lowercases it.
        this.variant = variant;
    }

    /** getVariant */
    public String m_119448_() {
        return variant;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ModelResourceLocation model && super.equals(model)
                && variant.equals(model.variant);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + variant.hashCode();
    }

    @Override
    public String toString() {
        return super.toString() + '#' + variant;
    }
}
