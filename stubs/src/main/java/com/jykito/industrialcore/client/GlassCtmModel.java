// Stand-in for Voltex's connected structural-glass model wrapper: only the members the mod calls.
package com.jykito.industrialcore.client;

import net.minecraft.client.resources.model.BakedModel;

public class GlassCtmModel implements BakedModel {
    public GlassCtmModel(BakedModel base) {
    }
}
