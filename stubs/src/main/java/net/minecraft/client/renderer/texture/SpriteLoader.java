// Stand-in for Minecraft's SpriteLoader: loading a sprite from its resource and a plain stitch (one
// row), with the fields and record the mod names under their SRG names.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;

public class SpriteLoader {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** location */
    private final ResourceLocation f_244500_;
    /** maxSupportedTextureSize */
    private final int f_243676_;

    public SpriteLoader(ResourceLocation location, int maxSupportedTextureSize) {
        this.f_244500_ = location;
        this.f_243676_ = maxSupportedTextureSize;
    }

    /** Sprites side by side in one row; sizes rounded up to powers of two. */
    public Preparations stitch(List<SpriteContents> sprites, int mipLevel, Executor executor) {
        int width = 0;
        int height = 0;
        for (SpriteContents sprite : sprites) {
            width += sprite.m_246492_();
            height = Math.max(height, sprite.m_245330_());
        }
        width = Math.max(1, Integer.highestOneBit(Math.max(1, width) * 2 - 1));
        height = Math.max(1, Integer.highestOneBit(Math.max(1, height) * 2 - 1));
        // Overflow throws IllegalStateException here; Minecraft reports the StitcherException
        // through a ReportedException crash report.
        if (width > f_243676_ || height > f_243676_) {
            throw new IllegalStateException("Unable to fit " + sprites.size() + " sprites into " + f_243676_ + "x" + f_243676_);
        }
        Map<ResourceLocation, TextureAtlasSprite> regions = new HashMap<>();
        int x = 0;
        for (SpriteContents sprite : sprites) {
            regions.put(sprite.m_246162_(), new TextureAtlasSprite(f_244500_, sprite, width, height, x, 0));
            x += sprite.m_246492_();
        }
        CompletableFuture<Void> ready = mipLevel > 0
                ? CompletableFuture.runAsync(() -> sprites.forEach(sprite -> sprite.m_246368_(mipLevel)), executor)
                : CompletableFuture.completedFuture(null);
        // No missing-texture sprite is stitched, so missing is null; Minecraft always adds one.
        return new Preparations(width, height, mipLevel, null, regions, ready);
    }

    /** Reads the sprite's image; frames are cut by its animation metadata (none here: square frames). */
    public static SpriteContents loadSprite(ResourceLocation name, Resource resource) {
        AnimationMetadataSection animation = AnimationMetadataSection.EMPTY;
        NativeImage image;
        try (InputStream in = resource.m_215507_()) {
            image = NativeImage.m_85058_(in);
        } catch (IOException exception) {
            LOGGER.error("Using missing texture, unable to load {}", name, exception);
            return null;
        }
        FrameSize frameSize = animation.calculateFrameSize(image.m_84982_(), image.m_85084_());
        if (image.m_84982_() % frameSize.f_244129_() != 0 || image.m_85084_() % frameSize.f_244503_() != 0) {
            LOGGER.error("Image {} size {},{} is not multiple of frame size {},{}", name, image.m_84982_(),
                    image.m_85084_(), frameSize.f_244129_(), frameSize.f_244503_());
            image.close();
            return null;
        }
        return new SpriteContents(name, frameSize, image, animation);
    }

    /** width, height, mipLevel, missing, regions, readyForUpload */
    public record Preparations(int f_243669_, int f_244632_, int f_244353_, TextureAtlasSprite missing,
            Map<ResourceLocation, TextureAtlasSprite> f_243807_, CompletableFuture<Void> readyForUpload) {
    }
}
