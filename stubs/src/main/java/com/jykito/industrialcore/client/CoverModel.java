// Stand-in for Voltex's cover model wrapper: only the members the mod calls.
package com.jykito.industrialcore.client;

import net.minecraft.client.resources.model.BakedModel;

public class CoverModel implements BakedModel {
    public CoverModel(BakedModel base) {
    }
}
