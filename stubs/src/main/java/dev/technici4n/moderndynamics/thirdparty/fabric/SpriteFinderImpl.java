// Stand-in for Modern Dynamics's sprite finder: finds the block atlas sprite under a (u, v) of a baked quad.
package dev.technici4n.moderndynamics.thirdparty.fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class SpriteFinderImpl {
    private final Node root = new Node();

    public SpriteFinderImpl(Map<ResourceLocation, TextureAtlasSprite> sprites) {
        sprites.values().forEach(root::add);
    }

    public TextureAtlasSprite find(float u, float v) {
        return root.find(u, v);
    }

    private static class Node {
        private final List<TextureAtlasSprite> sprites = new ArrayList<>();

        void add(TextureAtlasSprite sprite) {
            sprites.add(sprite);
        }

        TextureAtlasSprite find(float u, float v) {
            for (TextureAtlasSprite sprite : sprites) {
                if (u >= sprite.m_118409_() && u < sprite.m_118410_() && v >= sprite.m_118411_() && v < sprite.m_118412_()) {
                    return sprite;
                }
            }
            // When no sprite covers (u, v) this gives null, where Fabric's sprite finder gives the
            // atlas's missing sprite.
            return null;
        }
    }
}
