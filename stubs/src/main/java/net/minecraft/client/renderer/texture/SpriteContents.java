// Stand-in for Minecraft's SpriteContents: only the members the mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.textures.ForgeTextureMetadata;

public class SpriteContents implements Stitcher.Entry, AutoCloseable {
    private final ResourceLocation name;
    private final int width;
    private final int height;
    private final NativeImage originalImage;
    /** byMipLevel: level 0 is the original image. */
    public NativeImage[] f_243731_;

    public SpriteContents(ResourceLocation name, FrameSize size, NativeImage image, AnimationMetadataSection metadata) {
        this(name, size, image, metadata, null);
    }

    public SpriteContents(ResourceLocation name, FrameSize size, NativeImage image, AnimationMetadataSection metadata,
            ForgeTextureMetadata forgeMeta) {
        // The metadata and forgeMeta arguments are dropped, where Minecraft builds the sprite's
        // animation from them.
        this.name = name;
        this.width = size.f_244129_();
        this.height = size.f_244503_();
        this.originalImage = image;
        this.f_243731_ = new NativeImage[] {image};
    }

    /** name */
    @Override
    public ResourceLocation m_246162_() {
        return name;
    }

    /** width */
    @Override
    public int m_246492_() {
        return width;
    }

    /** height */
    @Override
    public int m_245330_() {
        return height;
    }

    /** Forge's getOriginalImage: the image the sprite was loaded from. */
    public NativeImage getOriginalImage() {
        return originalImage;
    }

    /** getUniqueFrames: one frame, as the stand-in has no animation. */
    public java.util.stream.IntStream m_245638_() {
        return java.util.stream.IntStream.of(0);
    }

    /** createTicker: none, as the stand-in has no animation. */
    public TextureAtlasSprite.Ticker createTicker(int x, int y) {
        return null;
    }

    /** increaseMipLevel */
    public void m_246368_(int mipLevel) {
        // Errors pass through unwrapped; Minecraft wraps them in a ReportedException with a crash
        // report.
        f_243731_ = MipmapGenerator.m_246246_(f_243731_, mipLevel);
    }

    @Override
    public void close() {
        for (NativeImage image : f_243731_) {
            image.close();
        }
    }

    @Override
    public String toString() {
        return "SpriteContents{name=" + name + ", frameCount=1, height=" + height + ", width=" + width + "}";
    }
}
