/*
 * Connects AtlasViewer's atlas and sprite-info screens to the extra mip level support by reading
 * their private fields through reflection. On screen init and before each render, it widens the
 * mip slider to the number of levels the atlas or sprite can actually have. Before each render it
 * also asks AtlasMipLevels to prepare the selected level, and after each render it restores the
 * atlas's own max level. Closing a screen releases generated levels. A field that cannot be found
 * stays null, every read of it then yields null, and the handlers return early.
 */
package com.veldara.mysticmonstrosityfixes.atlasviewer;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;

import xfacthd.atlasviewer.client.mixin.AccessorTextureAtlas;
import xfacthd.atlasviewer.client.screen.AtlasScreen;
import xfacthd.atlasviewer.client.screen.SpriteInfoScreen;
import xfacthd.atlasviewer.client.screen.widget.DiscreteSliderButton;

public final class AtlasViewerMipScreenEvents {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Each field is resolved once at class load and may be null if AtlasViewer declares no field
     * of that name.
     */
    private static final Field ATLAS_SCREEN_CURRENT_ATLAS = findField(AtlasScreen.class, "currentAtlas");
    private static final Field ATLAS_SCREEN_CURRENT_MIP = findField(AtlasScreen.class, "currentMipLevel");
    private static final Field ATLAS_SCREEN_MIP_SLIDER = findField(AtlasScreen.class, "mipLevelSlider");
    private static final Field SPRITE_SCREEN_ATLAS = findField(SpriteInfoScreen.class, "atlas");
    private static final Field SPRITE_SCREEN_SPRITE = findField(SpriteInfoScreen.class, "sprite");
    private static final Field SPRITE_SCREEN_CURRENT_MIP = findField(SpriteInfoScreen.class, "currentMipLevel");

    // Cached all-sprite maximum, recomputed when the atlas, its sprite map or its base mip level changes.
    private static TextureAtlas cachedAtlas;
    /**
     * Compared by identity, so a replaced map invalidates the cache even when its contents are
     * equal.
     */
    private static Map<ResourceLocation, TextureAtlasSprite> cachedSprites;
    private static int cachedMip;
    private static int cachedMax;

    private AtlasViewerMipScreenEvents() {
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        Object screen = event.getScreen();
        TextureAtlas atlas;
        if (screen instanceof AtlasScreen) {
            atlas = readField(ATLAS_SCREEN_CURRENT_ATLAS, screen);
        } else if (screen instanceof SpriteInfoScreen) {
            atlas = readField(SPRITE_SCREEN_ATLAS, screen);
        } else {
            return;
        }
        if (atlas == null) {
            return;
        }

        // The first slider among the screen's listeners is taken as the mip level slider.
        DiscreteSliderButton slider = findSlider(event);
        if (slider == null) {
            return;
        }

        AccessorTextureAtlas access = (AccessorTextureAtlas) atlas;
        // The atlas screen allows the highest level any sprite supports, while the sprite info
        // screen is limited to that one sprite; a missing sprite yields 0.
        int max = screen instanceof AtlasScreen
                ? atlasMipLimit(atlas, access)
                : AtlasMipLevels.spriteMipLimit((TextureAtlasSprite) readField(SPRITE_SCREEN_SPRITE, screen));
        // The current step is clamped to the new maximum before it is reapplied, so it never
        // points beyond the range: step 6 with a new max of 4 becomes 4.
        int step = Math.min(slider.getStep(), max);
        slider.setMaxStep(max);
        slider.setStep(step, true);
        // f_93623_ is set to true only when there is at least one level above zero to select.
        slider.f_93623_ = max > 0;
    }

    @SubscribeEvent
    public static void onScreenRenderPre(ScreenEvent.Render.Pre event) {
        Object screen = event.getScreen();
        ScreenState state = screenState(screen);
        if (state == null || state.atlas == null) {
            return;
        }

        AccessorTextureAtlas access = (AccessorTextureAtlas) state.atlas;
        int mipLevel = state.mipLevel;
        if (screen instanceof AtlasScreen) {
            updateAtlasScreenSlider(screen, state.atlas, access);
            // The level is read again after the slider refresh; if that read yields null, the
            // earlier value stays.
            Integer updated = readField(ATLAS_SCREEN_CURRENT_MIP, screen);
            if (updated != null) {
                mipLevel = updated;
            }
        }

        // Level zero needs no extra levels, so this screen's session is released and the atlas's
        // own max level is reapplied.
        if (mipLevel <= 0) {
            AtlasMipLevels.onLevelZero(screen);
            AtlasMipLevels.resetMaxLevel(state.atlas, access.getMipLevel());
            return;
        }

        // Generation runs only the first time a level beyond the atlas's own levels is requested;
        // later frames find the session and only raise the max level.
        AtlasMipLevels.prepare(
                state.atlas,
                mipLevel,
                access.getWidth(),
                access.getHeight(),
                access.getMipLevel(),
                true,
                screen,
                access.getTexturesByName());
    }

    private static void updateAtlasScreenSlider(Object screen, TextureAtlas atlas, AccessorTextureAtlas access) {
        DiscreteSliderButton slider = readField(ATLAS_SCREEN_MIP_SLIDER, screen);
        if (slider == null) {
            return;
        }

        int max = atlasMipLimit(atlas, access);
        // An unchanged maximum skips the reset, so the slider's current step is not rewritten on
        // every frame.
        if (slider.getMaxStep() == max) {
            if (max > 0) {
                slider.f_93623_ = true;
            }
            return;
        }

        int step = Math.min(slider.getStep(), max);
        slider.setMaxStep(max);
        slider.setStep(step, true);
        slider.f_93623_ = max > 0;
    }

    private static int atlasMipLimit(TextureAtlas atlas, AccessorTextureAtlas access) {
        Map<ResourceLocation, TextureAtlasSprite> sprites = access.getTexturesByName();
        int mip = access.getMipLevel();
        // Recomputing walks every sprite, so it only happens when the atlas, its map or its base
        // level differs from the cached ones.
        if (atlas != cachedAtlas || sprites != cachedSprites || mip != cachedMip) {
            cachedAtlas = atlas;
            cachedSprites = sprites;
            cachedMip = mip;
            cachedMax = AtlasMipLevels.atlasMipLimit(sprites.values(), mip);
        }
        return cachedMax;
    }

    @SubscribeEvent
    public static void onScreenRenderPost(ScreenEvent.Render.Post event) {
        // After each frame the atlas returns to its own max level, so the raised level lasts only
        // while the viewer draws; the next Pre event raises it again.
        ScreenState state = screenState(event.getScreen());
        if (state != null && state.atlas != null) {
            AccessorTextureAtlas access = (AccessorTextureAtlas) state.atlas;
            AtlasMipLevels.resetMaxLevel(state.atlas, access.getMipLevel());
        }
    }

    @SubscribeEvent
    public static void onScreenClosing(ScreenEvent.Closing event) {
        Object screen = event.getScreen();
        // Closing the main atlas screen drops the session whichever screen created it, while a
        // sprite info screen only drops its own.
        if (screen instanceof AtlasScreen) {
            AtlasMipLevels.onViewerClosed();
        } else if (screen instanceof SpriteInfoScreen) {
            AtlasMipLevels.onScreenClosed(screen);
        }
    }

    private static ScreenState screenState(Object screen) {
        if (screen instanceof AtlasScreen) {
            TextureAtlas atlas = readField(ATLAS_SCREEN_CURRENT_ATLAS, screen);
            Integer mipLevel = readField(ATLAS_SCREEN_CURRENT_MIP, screen);
            // Both fields must be readable; otherwise the render handlers ignore the screen.
            return atlas != null && mipLevel != null ? new ScreenState(atlas, mipLevel) : null;
        }
        if (screen instanceof SpriteInfoScreen) {
            TextureAtlas atlas = readField(SPRITE_SCREEN_ATLAS, screen);
            Integer mipLevel = readField(SPRITE_SCREEN_CURRENT_MIP, screen);
            return atlas != null && mipLevel != null ? new ScreenState(atlas, mipLevel) : null;
        }
        return null;
    }

    private static DiscreteSliderButton findSlider(ScreenEvent.Init.Post event) {
        for (GuiEventListener listener : event.getListenersList()) {
            if (listener instanceof DiscreteSliderButton slider) {
                return slider;
            }
        }
        return null;
    }

    private static Field findField(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException exception) {
            // Logged once per field at class load; the handlers then treat that field as
            // unreadable.
            LOGGER.warn("Could not find AtlasViewer field {} in {}", name, owner.getName(), exception);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T readField(Field field, Object owner) {
        if (field == null) {
            return null;
        }
        try {
            // The unchecked cast fails only at the caller's assignment, and only if the field
            // holds another type.
            return (T) field.get(owner);
        } catch (IllegalAccessException exception) {
            LOGGER.warn("Could not read AtlasViewer field {} from {}", field.getName(), owner.getClass().getName(), exception);
            return null;
        }
    }

    private record ScreenState(TextureAtlas atlas, int mipLevel) {
    }
}
