// Stand-in for Minecraft's TextureManager: textures by name.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    /** register */
    public void m_118495_(ResourceLocation name, AbstractTexture texture) {
        byPath.put(name, texture);
    }

    /** getTexture */
    public AbstractTexture m_118506_(ResourceLocation name) {
        return byPath.get(name);
    }
}
