// Stand-in for Faktocraft's cover model wrapper: only the members the mod calls.
package com.faktocraft.client.model;

import net.minecraft.client.resources.model.BakedModel;

public class CoverBakedModel implements BakedModel {
    private final BakedModel base;
    private final boolean drilled;

    public CoverBakedModel(BakedModel base, boolean drilled) {
        this.base = base;
        this.drilled = drilled;
    }
}
