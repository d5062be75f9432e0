// Stand-in for AtlasViewer's accessor mixin on TextureAtlas (applied through stubs' atlasviewer.mixins.json).
package xfacthd.atlasviewer.client.mixin;

import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TextureAtlas.class)
public interface AccessorTextureAtlas {
    @Accessor("f_118264_")
    Map<ResourceLocation, TextureAtlasSprite> getTexturesByName();

    @Accessor("f_276072_")
    int getMipLevel();

    @Accessor("f_276067_")
    int getWidth();

    @Accessor("f_276070_")
    int getHeight();
}
