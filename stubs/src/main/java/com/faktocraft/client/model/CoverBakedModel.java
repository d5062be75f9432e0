// Stand-in for Faktocraft's cover model wrapper: only the members the mod calls.
package com.faktocraft.client.model;

import net.minecraft.client.resources.model.BakedModel;

public class CoverBakedModel implements BakedModel {
    public CoverBakedModel(BakedModel base, boolean drilled) {
    }
}
