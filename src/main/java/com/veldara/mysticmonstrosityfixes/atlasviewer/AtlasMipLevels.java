/*
 * Temporarily gives one texture atlas more mipmap levels than it was built with, for preview in
 * AtlasViewer screens. On each call, prepare decides whether the requested level is already
 * covered by the atlas's own levels or by the current session. If not, it allocates the extra
 * levels on the atlas texture and fills them sprite by sprite. A single static Session records
 * which screen, atlas and texture id hold generated levels, and the on* hooks drop it, which
 * shrinks the texture back to its original levels. All GL work requires the render thread; off it,
 * the calls become no-ops or report failure.
 */
package com.veldara.mysticmonstrosityfixes.atlasviewer;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Map;

import net.minecraft.client.renderer.texture.MipmapGenerator;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.slf4j.Logger;

/**
 * Generates extra mip levels only for the texture atlas currently previewed by AtlasViewer.
 *
 * <p>Each extra level is generated from each sprite's original pixels and uploaded into the atlas
 * texture. The highest level is bounded by the largest per-sprite limit, and the previous max level
 * is restored once the viewer stops using that atlas.
 */
public final class AtlasMipLevels {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * At most one atlas has generated levels at a time; this is null when none do.
     */
    private static Session session;

    private AtlasMipLevels() {
    }

    /** Maximum useful mip index for a sprite: log2 of its shortest dimension. */
    public static int spriteMipLimit(TextureAtlasSprite sprite) {
        if (sprite == null) {
            return 0;
        }

        SpriteContents contents = sprite.m_245424_();
        return spriteMipLimit(contents.m_246492_(), contents.m_245330_());
    }

    /**
     * Each level halves both sides, so the shortest side bounds the count: a 16x32 sprite gives
     * log2(16) = 4, and a 1x1 sprite gives 0.
     */
    public static int spriteMipLimit(int width, int height) {
        if (width <= 0 || height <= 0) {
            return 0;
        }
        return Math.max(0, log2(Math.min(width, height)));
    }

    /** Highest mip level usable by any sprite in the given atlas, at least the existing level. */
    public static int atlasMipLimit(Collection<TextureAtlasSprite> sprites, int existingMip) {
        // A negative existing level is clamped to 0, and a null collection returns that clamped
        // value.
        int max = Math.max(0, existingMip);
        if (sprites == null) {
            return max;
        }

        for (TextureAtlasSprite sprite : sprites) {
            max = Math.max(max, spriteMipLimit(sprite));
        }
        return max;
    }

    public static void prepare(
            TextureAtlas atlas,
            int level,
            int width,
            int height,
            int existingMip,
            boolean generate,
            Object screen,
            Map<ResourceLocation, TextureAtlasSprite> sprites) {
        if (atlas == null || level < 0) {
            return;
        }
        // A session for another atlas, or for the same atlas after its texture id changed, is
        // released before anything else.
        if (session != null && !session.matches(atlas)) {
            drop(true);
        }
        // Nothing needs generating when the atlas's own levels reach the request or the session
        // has already generated that far. The max level is then set to the session's top in the
        // second case and to the original count otherwise.
        if (level <= existingMip || (session != null && session.generatedMax >= level)) {
            if (level > existingMip && session != null && session.generatedMax >= level) {
                setMaxLevel(atlas, session.generatedMax);
                return;
            }
            setMaxLevel(atlas, existingMip);
            return;
        }

        if (generate && width > 0 && height > 0 && sprites != null && !sprites.isEmpty()) {
            // Example: an existing mip of 4, a request for level 6 and a largest sprite of 256x256
            // give a targetMax of 8, so levels 5 to 8 are generated.
            int targetMax = atlasMipLimit(sprites.values(), existingMip);
            // If no sprite supports more levels than the atlas already has, the request is capped
            // at the original levels.
            if (targetMax <= existingMip) {
                setMaxLevel(atlas, existingMip);
                return;
            }

            Session candidate = new Session(
                    screen,
                    atlas,
                    atlas.m_117963_(),
                    existingMip,
                    targetMax);

            // The session is stored only after generation succeeds, so a failed attempt leaves no
            // state behind.
            if (generate(candidate, width, height, sprites)) {
                session = candidate;
                setMaxLevel(atlas, targetMax);
            } else {
                setMaxLevel(atlas, existingMip);
            }
            return;
        }

        // Reached when generation is disabled or the size or sprite map is unusable; the view
        // falls back to the original levels.
        setMaxLevel(atlas, existingMip);
    }

    private static boolean generate(
            Session candidate,
            int width,
            int height,
            Map<ResourceLocation, TextureAtlasSprite> sprites) {
        if (!RenderSystem.isOnRenderThread() || sprites == null || sprites.isEmpty()) {
            return false;
        }

        TextureAtlas atlas = candidate.atlas;
        try {
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            RenderSystem.bindTexture(candidate.textureId);

            // Allocates storage for each new level with no pixel data; the sprites fill it
            // afterwards. A 1024x512 atlas asked for level 10 gets width 1 and height 0, so the
            // attempt is undone and fails.
            for (int level = candidate.existingMip + 1; level <= candidate.generatedMax; level++) {
                int levelWidth = width >> level;
                int levelHeight = height >> level;
                if (levelWidth <= 0 || levelHeight <= 0) {
                    freeLevels(candidate);
                    return false;
                }
                GL11.glTexImage2D(
                        GL11.GL_TEXTURE_2D,
                        level,
                        GL11.GL_RGBA,
                        levelWidth,
                        levelHeight,
                        0,
                        GL11.GL_RGBA,
                        GL11.GL_UNSIGNED_BYTE,
                        (ByteBuffer) null);
            }

            // A sprite whose levels cannot be built is skipped inside uploadSprite, so the other
            // sprites still receive their levels.
            for (TextureAtlasSprite sprite : sprites.values()) {
                uploadSprite(sprite, candidate);
            }
            return true;
        } catch (RuntimeException | Error exception) {
            LOGGER.warn("Could not generate extra mip levels for atlas {}", atlas.m_118330_(), exception);
            freeLevels(candidate);
            return false;
        }
    }

    private static void uploadSprite(TextureAtlasSprite sprite, Session session) {
        SpriteContents contents = sprite.m_245424_();
        // A sprite never gets more levels than it can hold or than were allocated. Small sprites
        // therefore stop early, and their area in higher levels stays as allocated.
        int spriteMax = Math.min(session.generatedMax, spriteMipLimit(contents.m_246492_(), contents.m_245330_()));
        if (spriteMax <= session.existingMip) {
            return;
        }

        NativeImage[] generated;
        try {
            // Builds the level array from the sprite's existing images in f_243731_, up to
            // spriteMax.
            generated = MipmapGenerator.m_246246_(contents.f_243731_, spriteMax);
        } catch (RuntimeException | Error exception) {
            LOGGER.debug("Could not generate mip levels for atlas sprite {}", contents.m_246162_(), exception);
            return;
        }

        int originalLength = contents.f_243731_.length;
        try {
            // Each generated level is written at the sprite's m_174743_ and m_174744_ position
            // shifted right by the level, matching the halved coordinates of that atlas level.
            for (int level = session.existingMip + 1; level <= spriteMax; level++) {
                int levelWidth = contents.m_246492_() >> level;
                int levelHeight = contents.m_245330_() >> level;
                if (levelWidth <= 0 || levelHeight <= 0) {
                    continue;
                }

                generated[level].m_85003_(
                        level,
                        sprite.m_174743_() >> level,
                        sprite.m_174744_() >> level,
                        0,
                        0,
                        levelWidth,
                        levelHeight,
                        false,
                        false);
            }
        } finally {
            // Only the images created here are closed; the sprite's own levels stay alive.
            for (int level = originalLength; level < generated.length; level++) {
                generated[level].close();
            }
        }
    }

    public static void onAtlasSelected(Object screen, TextureAtlas atlas) {
        // Switching to any other screen or atlas releases the current session.
        if (session != null && (session.screen != screen || session.atlas != atlas)) {
            drop(true);
        }
    }

    public static void onLevelZero(Object screen) {
        if (session != null && session.screen == screen) {
            drop(true);
        }
    }

    public static void onScreenClosed(Object screen) {
        if (session != null && session.screen == screen) {
            drop(true);
        }
    }

    public static void onViewerClosed() {
        drop(true);
    }

    /**
     * A re-upload of the session's atlas makes its generated levels stale, so the session is
     * dropped.
     */
    public static void onAtlasUpload(TextureAtlas atlas) {
        if (session != null && session.atlas == atlas) {
            drop(true);
        }
    }

    /**
     * Restores the atlas's own max level without touching the session, so the generated levels
     * survive for the next prepare.
     */
    public static void resetMaxLevel(TextureAtlas atlas, int existingMip) {
        setMaxLevel(atlas, existingMip);
    }

    private static void drop(boolean free) {
        // The session is cleared before freeing, so it is gone even if freeing is skipped or
        // fails.
        Session current = session;
        session = null;
        if (free && current != null) {
            freeLevels(current);
        }
    }

    private static void freeLevels(Session current) {
        TextureAtlas atlas = current.atlas;
        // If the atlas now reports another texture id, the recorded texture is not rebound or
        // changed. Off the render thread, nothing is freed either.
        if (atlas.m_117963_() != current.textureId || !RenderSystem.isOnRenderThread()) {
            return;
        }

        try {
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            RenderSystem.bindTexture(current.textureId);
            // The max level is lowered first so the texture never references levels that are about
            // to be released.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, current.existingMip);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_BASE_LEVEL, 0);

            // Redefining each generated level with zero size releases its storage.
            for (int level = current.existingMip + 1; level <= current.generatedMax; level++) {
                GL11.glTexImage2D(
                        GL11.GL_TEXTURE_2D,
                        level,
                        GL11.GL_RGBA,
                        0,
                        0,
                        0,
                        GL11.GL_RGBA,
                        GL11.GL_UNSIGNED_BYTE,
                        (ByteBuffer) null);
            }
        } catch (RuntimeException exception) {
            LOGGER.debug("Could not release generated mip levels for atlas {}", atlas.m_118330_(), exception);
        }
    }

    private static void setMaxLevel(TextureAtlas atlas, int level) {
        if (atlas == null || !RenderSystem.isOnRenderThread()) {
            return;
        }
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        RenderSystem.bindTexture(atlas.m_117963_());
        // Only GL_TEXTURE_MAX_LEVEL changes here; the generated level images stay allocated until
        // freeLevels runs. Negative requests are clamped to 0.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, Math.max(0, level));
    }

    private static int log2(int value) {
        // Gives the floor of log2 for positive values: 16 has 27 leading zeros, giving 31 - 27 =
        // 4, and 24 also gives 4.
        return 31 - Integer.numberOfLeadingZeros(value);
    }

    private static final class Session {
        private final Object screen;
        private final TextureAtlas atlas;
        /**
         * The GL texture id at generation time, used to detect that the atlas has since moved to
         * another texture.
         */
        private final int textureId;
        /**
         * The highest level the atlas had on its own; generated levels start just above it.
         */
        private final int existingMip;
        private final int generatedMax;

        private Session(Object screen, TextureAtlas atlas, int textureId, int existingMip, int generatedMax) {
            this.screen = screen;
            this.atlas = atlas;
            this.textureId = textureId;
            this.existingMip = existingMip;
            this.generatedMax = generatedMax;
        }

        /**
         * Checks identity plus texture id, so the same atlas object on a new texture counts as a
         * different session.
         */
        private boolean matches(TextureAtlas atlas) {
            return this.atlas == atlas && textureId == atlas.m_117963_();
        }
    }
}
