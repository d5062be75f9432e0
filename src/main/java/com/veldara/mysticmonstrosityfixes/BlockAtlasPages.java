package com.veldara.mysticmonstrosityfixes;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.logging.LogUtils;
import com.veldara.mysticmonstrosityfixes.mixin.experimental.blockatlas.NativeImagePixelsAccessor;
import com.veldara.mysticmonstrosityfixes.mixin.experimental.blockatlas.TextureAtlasSpriteInvoker;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import net.minecraft.CrashReport;
import net.minecraft.CrashReportCategory;
import net.minecraft.ReportedException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.Stitcher;
import net.minecraft.client.renderer.texture.StitcherException;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.common.ForgeConfig;

import org.apache.logging.log4j.LogManager;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL45;
import org.slf4j.Logger;

/**
 * Stitches the block atlas onto several pages once its sprites stop fitting one texture.
 *
 * <p>Pages are layers of one OpenGL 2D texture array. Where the GPU supports it, page 0 is
 * also exposed as a 2D texture view of the array. While an Iris shader pack is active the
 * block atlas is left as one 2D texture.
 */
public final class BlockAtlasPages {
    /** Largest page size; smaller GPUs get the largest power of two they support. */
    public static final int PAGE_SIZE = 16384;

    /**
     * Pages a chunk vertex can address; the page is stored in five bits of the material
     * value.
     */
    public static final int EMBEDDIUM_PAGE_LIMIT = 32;

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Set while {@link #stitch} runs on this thread. */
    private static final ThreadLocal<Boolean> PAGING = ThreadLocal.withInitial(() -> false);
    /**
     * -1 means no layer is being uploaded.
     */
    private static final ThreadLocal<Integer> UPLOAD_LAYER = ThreadLocal.withInitial(() -> -1);

    /** The page captureUv last recorded, carried into the material bits. */
    private static final ThreadLocal<Integer> CAPTURED_PAGE = ThreadLocal.withInitial(() -> 0);

    /** Whether the next chunk coordinate is U; U and V arrive one at a time. */
    private static final ThreadLocal<Boolean> CHUNK_UV_IS_U = ThreadLocal.withInitial(() -> Boolean.TRUE);

    /** Block atlas shaders with a paged fragment copy, plus the mod's particle shader. */
    private static final java.util.Set<String> PAGED_SHADERS = java.util.Set.of(
            "rendertype_solid", "rendertype_cutout", "rendertype_cutout_mipped",
            "rendertype_translucent", "rendertype_translucent_moving_block",
            "rendertype_translucent_no_crumbling", "rendertype_tripwire",
            "mmf_block_particle");

    /** Sprite -> page of the current block atlas. */
    private static volatile Map<TextureAtlasSprite, Integer> pages = Map.of();

    /**
     * The same map keyed by sprite name, for sprites that are not the stitched objects
     * themselves.
     */
    private static volatile Map<ResourceLocation, Integer> pagesByName = Map.of();

    /** Alternates on every call, starting at true for each vertex. */
    private static final ThreadLocal<Boolean> COMPACT_MATERIAL_BYTE = ThreadLocal.withInitial(() -> Boolean.TRUE);

    public static void beginCompactVertex() {
        // Call once per vertex, before its first compactMaterialByte.
        COMPACT_MATERIAL_BYTE.set(Boolean.TRUE);
    }

    public static boolean compactMaterialByte() {
        // Returns true on the first call after beginCompactVertex, then false, then true again,
        // and so on.
        boolean first = COMPACT_MATERIAL_BYTE.get().booleanValue();
        COMPACT_MATERIAL_BYTE.set(!first);
        return first;
    }

    /** The block atlas sprites by name from the last stitch. */
    private static volatile Map<ResourceLocation, TextureAtlasSprite> allSprites = Map.of();

    /** The page of the sprite each animation ticker belongs to. */
    private static final java.util.Map<TextureAtlasSprite.Ticker, Integer> tickerPages =
            new java.util.IdentityHashMap<>();

    /**
     * 0 means none. Without a view, atlasViewId holds the same id as the array.
     */
    private static int arrayTextureId;
    private static int atlasViewId;

    /** The texture unit the page array is bound to for shared shaders. */
    private static final int SHARED_SAMPLER_UNIT = 12;

    /** A 1x1 array so the shared sampler stays valid when paging is not active. */
    private static int fallbackArrayId;

    /** Shader program -> the MmfPages uniform location. */
    private static final java.util.Map<Integer, Integer> sharedSamplerLocations =
            new java.util.HashMap<>();

    /** Shader program -> the MmfAtlasBound uniform location. */
    private static final java.util.Map<Integer, Integer> sharedAtlasBoundLocations =
            new java.util.HashMap<>();

    /** Programs of shaders patched to sample the page array. */
    private static final java.util.Set<Integer> sharedPrograms =
            java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());

    /** Set when the 2D view exists, false when this GPU could not create one. */
    private static boolean textureViews;

    /** Whether the array is what is bound to GL_TEXTURE_2D_ARRAY right now. */
    private static boolean arrayBound;

    /** The texture id last reported through noteGlBind. */
    private static int glRequestedId = -1;

    /** Layers in the page array. */
    private static int pageCount;

    private static int storedPageSize;
    private static boolean warnedPageLimit;
    private static boolean warnedNoViews;

    /** Set when the current stitch came from the disk cache, so pages upload from it. */
    private static boolean cachedUpload;

    private static final AtomicBoolean OVERFLOW_FILTER = new AtomicBoolean();

    private BlockAtlasPages() {}

    public static boolean isBlockAtlas(ResourceLocation atlas) {
        return InventoryMenu.f_39692_.equals(atlas);
    }

    /**
     * Whether an Iris shader pack is in use, looked up through reflection so Iris stays
     * optional. False when Iris is not installed.
     */
    private static boolean irisAbsent;
    private static Object irisApi;
    private static java.lang.reflect.Method irisShaderPack;

    public static boolean shaderPackActive() {
        if (irisAbsent) {
            return false;
        }
        try {
            // The reflected method is looked up once and then reused.
            if (irisShaderPack == null) {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance").invoke(null);
                irisShaderPack = api.getMethod("isShaderPackInUse");
            }
            return Boolean.TRUE.equals(irisShaderPack.invoke(irisApi));
        } catch (ClassNotFoundException missingIris) {
            // Only a missing Iris is remembered. Other failures are tried again on the next call.
            irisAbsent = true;
            return false;
        } catch (Throwable unexpected) {
            // Any other failure counts as no pack in use.
            return false;
        }
    }

    private static boolean loggedShaderPack;

    /**
     * Clears the page tables while a shader pack is active, so the block atlas stays one
     * 2D texture.
     */
    public static void skipPagingForShaderPack() {
        pages = Map.of();
        pagesByName = Map.of();
        allSprites = Map.of();
        // Logged once per run.
        if (!loggedShaderPack) {
            loggedShaderPack = true;
            LOGGER.info("An Iris shader pack is active, so the block atlas stays one 2D texture");
        }
    }

    /**
     * Drops every piece of paging state.
     *
     * @return whether {@code bound} was the page array, which is then deleted here; in that
     *         case the caller must not delete it a second time. A view in {@code bound} is left to
     *         the caller.
     */
    public static boolean releaseArray(int bound) {
        // Everything is cleared before the id check. This applies whether or not bound is the
        // array.
        pageCount = 0;
        arrayBound = false;
        UPLOAD_LAYER.set(-1);
        pages = Map.of();
        pagesByName = Map.of();
        allSprites = Map.of();
        // Only the page array is deleted here. Any other id is left for the caller to delete; when
        // that id is the 2D view, the array behind it is deleted here as well.
        if (arrayTextureId == 0 || bound != arrayTextureId) {
            if (arrayTextureId != 0 && bound == atlasViewId) GlStateManager._deleteTexture(arrayTextureId);
            arrayTextureId = 0;
            return false;
        }
        GlStateManager._deleteTexture(bound);
        arrayTextureId = 0;
        return true;
    }

    public static boolean isPaging() {
        return PAGING.get();
    }

    public static boolean hasArray() {
        return arrayTextureId > 0;
    }

    /**
     * Whether an atlas query should be answered with page-zero names only, which is the
     * case while page 0 is a 2D view of a multi-page array.
     */
    public static boolean limitNamesToPageZero() {
        // Without views, page 0 is not a separate 2D image, so all names stay visible.
        return textureViews && pageCount > 1;
    }

    public static int uploadLayer() {
        return UPLOAD_LAYER.get();
    }

    public static int arrayId() {
        return arrayTextureId;
    }

    /** Remembers the block atlas sprites by name for later lookups. */
    public static void rememberSprites(Map<ResourceLocation, TextureAtlasSprite> sprites) {
        // Stored as an immutable copy. Null is stored as empty.
        allSprites = sprites == null ? Map.of() : Map.copyOf(sprites);
    }

    /**
     * The block atlas sprite for a name, or the missing sprite when the name is unknown.
     * Null for other atlases or before a paged stitch.
     */
    public static TextureAtlasSprite sprite(ResourceLocation atlas, ResourceLocation name) {
        if (!isBlockAtlas(atlas) || allSprites.isEmpty() || name == null) {
            return null;
        }
        TextureAtlasSprite found = allSprites.get(name);
        // Falls back to the missing sprite. The result is null when that sprite is absent as well.
        return found != null ? found : allSprites.get(MissingTextureAtlasSprite.m_118071_());
    }

    public static java.util.Set<ResourceLocation> spriteNames(ResourceLocation atlas) {
        return isBlockAtlas(atlas) && !allSprites.isEmpty() ? allSprites.keySet() : null;
    }

    public static Map<ResourceLocation, TextureAtlasSprite> spritesOnPage(int page) {
        Map<ResourceLocation, TextureAtlasSprite> onPage = new java.util.HashMap<>();
        for (Map.Entry<ResourceLocation, TextureAtlasSprite> entry : allSprites.entrySet()) {
            // Builds a new immutable snapshot on every call.
            if (pageOf(entry.getValue()) == page) {
                onPage.put(entry.getKey(), entry.getValue());
            }
        }
        return Map.copyOf(onPage);
    }

    public static int pageOf(TextureAtlasSprite sprite) {
        // A null sprite counts as page 0.
        if (sprite == null) {
            return 0;
        }
        Integer page = pages.get(sprite);
        if (page != null) {
            return page;
        }
        // A block atlas sprite that is not the stitched object is looked up by its name.
        if (!isBlockAtlas(sprite.m_247685_())) {
            return 0;
        }
        // An unknown name counts as page 0.
        page = pagesByName.get(sprite.m_245424_().m_246162_());
        return page != null ? page : 0;
    }

    public static int pageOfTicker(TextureAtlasSprite.Ticker ticker) {
        Integer page = tickerPages.get(ticker);
        return page != null ? page : 0;
    }

    public static void rememberTicker(TextureAtlasSprite.Ticker ticker, int page) {
        tickerPages.put(ticker, page);
    }

    public static void clearTickers() {
        tickerPages.clear();
    }

    /** A position on a sprite's page, as a U whose whole part is the page. */
    public static float pagedUv(TextureAtlasSprite sprite, float localUv) {
        // The page goes into the whole part of U and the sprite position stays in the fraction.
        // Example: a sprite on page 3 with local U 0.25 gives 3.25. Page 0, or a negative page,
        // gives the local U clamped into [0, 1).
        int page = pageOf(sprite);
        if (page <= 0) {
            return holdOnPage(0, localUv);
        }
        // Held inside the page, so rounding up cannot reach the next page.
        return holdOnPage(page, localUv + page);
    }

    /**
     * A U already carrying the sprite's page keeps it, a plain U takes the page of the
     * sprite. On page 0 a U above 1 is returned untouched.
     */
    public static float uvOnPage(TextureAtlasSprite sprite, float storedU) {
        int page = pageOf(sprite);
        if (page <= 0) {
            // On page 0 a U above 1 already names another page, so it is neither clamped nor
            // reduced.
            if (storedU > 1.0f) {
                return storedU;
            }
            return holdOnPage(0, storedU);
        }
        // A U carrying another page is reduced to its fraction and paged again.
        int carried = (int) Math.floor(storedU);
        // A U that already floors to this sprite's page is only clamped. Example: page 2 and
        // stored 2.4 stay 2.4.
        if (carried == page) {
            return holdOnPage(page, storedU);
        }
        // Example on page 2: stored 1.4 has carried page 1, so it is reduced to 0.4 and comes back
        // as 2.4. A plain 0.4 also becomes 2.4. A negative U is passed on as it is, and the clamp
        // then lifts it to the page.
        float local = carried > 0 ? storedU - carried : storedU;
        return pagedUv(sprite, local);
    }

    /** Clamps uv into [page, page + 1), using the largest float below the next page. */
    private static float holdOnPage(int page, float uv) {
        // Clamps into [page, page + 1) so that the whole part of the result is always the page.
        // Example: page 2 with uv 1.7 becomes 2.0, and uv 3.0 becomes Math.nextDown(3.0f), which
        // is 2.9999998 and still floors to 2.
        if (uv < page) {
            uv = page;
        }
        float boundary = page + 1f;
        return uv >= boundary ? Math.nextDown(boundary) : uv;
    }

    /**
     * Records the page of a paged U for the chunk vertex being written, warning once about
     * pages past what Embeddium can store.
     */
    public static void captureUv(float pagedU) {
        int page = (int) Math.floor(pagedU);
        // A negative U floors below zero and is stored as page 0.
        if (page < 0) {
            page = 0;
        }
        // Warns only once. stitch and preparationsFrom clear the flag, so a new atlas can warn
        // again.
        if (page >= EMBEDDIUM_PAGE_LIMIT && !warnedPageLimit) {
            warnedPageLimit = true;
            LOGGER.warn("Block atlas page {} is past the {} pages Embeddium stores in a "
                    + "chunk vertex", page, EMBEDDIUM_PAGE_LIMIT);
        }
        CAPTURED_PAGE.set(page);
    }

    /** The last captured page, clamped to what a chunk vertex stores. */
    public static int capturedPage() {
        // Pages at or past 32 all store as 31, because only five bits are available.
        return Math.min(CAPTURED_PAGE.get(), EMBEDDIUM_PAGE_LIMIT - 1);
    }

    /**
     * Stores the captured page above the low three material bits; page 0 leaves the bits
     * unchanged.
     */
    public static int materialBitsWithPage(int bits) {
        int page = capturedPage();
        if (page <= 0) {
            return bits;
        }
        // Keeps only the low three bits and puts the page in bits 3 to 7. The Sodium vertex
        // rewrite reads them back with (_material_params >> 3u) & 31u. Example: bits 5 on page 5
        // gives 5 | 40 = 45. Any input bits above bit 2 are dropped when the page is nonzero.
        return (bits & 7) | (page << 3);
    }

    /** A chunk texture coordinate with its page removed, noting the page of each U. */
    public static float chunkLocalUv(float uv) {
        boolean u = CHUNK_UV_IS_U.get();
        noteChunkCoordinate(uv);
        // Example: 2.25 records page 2 (when it is a U) and returns 0.25. A V carries no page.
        return u ? uv - (float) Math.floor(uv) : uv;
    }

    /** Like {@link #chunkLocalUv}, but the coordinate keeps its page. */
    public static float chunkFloatUv(float uv) {
        noteChunkCoordinate(uv);
        return uv;
    }

    /**
     * The smaller of two coordinates, except that for a V the larger is kept when it is
     * at least 1.
     */
    public static float keepPagedFloat(float a, float b) {
        // The flag is false between a U and its V, so this branch applies to the second
        // coordinate. A paged value of 1 or more is kept over a smaller one.
        if (!CHUNK_UV_IS_U.get() && Math.max(a, b) >= 1.0f) {
            return Math.max(a, b);
        }
        return Math.min(a, b);
    }

    /** Keeps an incoming value that carries a page, otherwise the encoded one. */
    public static float keepEncodedPage(float incoming, float encoded) {
        // A value of 1 or more carries a page and wins. Below 1 the encoded value is used.
        if (incoming >= 1.0f) {
            return incoming;
        }
        return encoded;
    }

    private static void noteChunkCoordinate(float uv) {
        // Coordinates must arrive strictly as U then V. Only U records a page. One missed or extra
        // call swaps the two roles for every vertex that follows on this thread.
        if (CHUNK_UV_IS_U.get()) {
            captureUv(uv);
            CHUNK_UV_IS_U.set(false);
        } else {
            CHUNK_UV_IS_U.set(true);
        }
    }

    public static void beginLayer(int page) {
        // Binding the array through bindTexture sends it to GL_TEXTURE_2D_ARRAY.
        UPLOAD_LAYER.set(page);
        if (arrayTextureId > 0) {
            bindTexture(GL11.GL_TEXTURE_2D, arrayTextureId);
        }
    }

    public static void endLayer() {
        UPLOAD_LAYER.set(-1);
        arrayBound = false;
    }

    /** Called when the game binds a texture directly. */
    public static void noteGlBind(int glId) {
        glRequestedId = glId;
        // Only a nonzero id equal to the array counts as the array being bound.
        arrayBound = glId != 0 && glId == arrayTextureId;
        // The current program learns whether this bind is the block atlas view.
        noteAtlasSampler(glId == atlasViewId);
    }

    /**
     * Binds a texture, sending the page array to GL_TEXTURE_2D_ARRAY. Binding the page 0
     * view of a multi-page atlas also binds the array on the same unit.
     */
    public static void bindTexture(int target, int glId) {
        // The array is always bound to GL_TEXTURE_2D_ARRAY, whatever target was asked for. This is
        // why beginLayer passes GL_TEXTURE_2D.
        if (glId != 0 && glId == arrayTextureId) {
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, arrayTextureId);
            arrayBound = true;
            return;
        }
        // With a view of a multi-page array, the array is put on GL_TEXTURE_2D_ARRAY of the same
        // unit. That way a patched shader on this unit can reach pages past 0.
        if (glId != 0 && glId == atlasViewId && pageCount > 1 && arrayTextureId != 0) {
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, arrayTextureId);
            // GL_TEXTURE_2D holds the view here, not the array, so arrayBound stays false.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
            arrayBound = false;
            return;
        }
        arrayBound = false;
        GL11.glBindTexture(target, glId);
    }

    /** The texture a shader sampler should get: the array for patched shaders instead of the view. */
    public static int samplerId(ShaderInstance shader, int texture) {
        // Only with views does the view id differ from the array. Without them the atlas id
        // already is the array.
        if (arrayTextureId != 0 && textureViews && texture == atlasViewId && shader != null) {
            String name = shader.m_173365_();
            if (name != null && BlockAtlasShaderPatch.usesArray(name)) {
                return arrayTextureId;
            }
            return texture;
        }
        return texture;
    }

    /** Binds the page array for a shader whose block atlas sampling was patched. */
    public static void bindSharedAtlas(net.minecraft.client.renderer.ShaderInstance shader) {
        if (shader == null || !BlockAtlasShaderPatch.usesShared(shader.m_173365_())) {
            return;
        }
        bindSharedProgram(shader.m_108943_());
    }

    /**
     * Binds the page array on the shared unit for a patched program and tells it whether
     * unit 0 holds the block atlas.
     */
    public static void bindSharedProgram(int program) {
        if (program == 0 || !sharedPrograms.contains(program)) {
            return;
        }
        Integer cached = sharedSamplerLocations.get(program);
        // A missing uniform is cached as -1, so it is not looked up again for that program.
        int location = cached != null ? cached : GL20.glGetUniformLocation(program, "MmfPages");
        if (cached == null) {
            sharedSamplerLocations.put(program, location);
        }
        if (location < 0) {
            return;
        }
        int previous = GlStateManager._getActiveTexture();
        try {
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            // Unit 0 is checked before switching, so the program learns whether the block atlas
            // view is what it samples there.
            boolean atlasBound = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D) == atlasViewId;
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + SHARED_SAMPLER_UNIT);
            // The array, or the 1x1 fallback, keeps the shared sampler pointing at a 2D array
            // texture.
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, sharedArrayTexture());
            GL20.glUniform1i(location, SHARED_SAMPLER_UNIT);
            uploadAtlasBound(program, atlasBound);
        } finally {
            // The active texture unit is restored even if a GL call throws.
            GlStateManager._activeTexture(previous);
        }
    }

    /** Tells the current program, if patched, whether the bound texture is the block atlas. */
    private static void noteAtlasSampler(boolean bound) {
        // Skips the GL query when no patched program exists.
        if (sharedPrograms.isEmpty()) {
            return;
        }
        int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        if (sharedPrograms.contains(program)) {
            uploadAtlasBound(program, bound);
        }
    }

    /** Sets a patched program's MmfAtlasBound uniform. */
    private static void uploadAtlasBound(int program, boolean bound) {
        Integer cached = sharedAtlasBoundLocations.get(program);
        int location = cached != null ? cached : GL20.glGetUniformLocation(program, "MmfAtlasBound");
        if (cached == null) {
            sharedAtlasBoundLocations.put(program, location);
        }
        if (location >= 0) {
            GL20.glUniform1f(location, bound ? 1.0f : 0.0f);
        }
    }

    /** Called when a shader program is loaded, so a patched one gets the page array. */
    public static void noteSharedProgram(net.minecraft.client.renderer.ShaderInstance shader) {
        if (shader != null && BlockAtlasShaderPatch.usesShared(shader.m_173365_())) {
            int program = shader.m_108943_();
            if (program != 0) {
                sharedPrograms.add(program);
            }
        }
    }

    /** Drops a shader program's cached uniform locations when the shader is closed. */
    public static void forgetSharedProgram(net.minecraft.client.renderer.ShaderInstance shader) {
        if (shader == null) {
            return;
        }
        int program = shader.m_108943_();
        sharedPrograms.remove(program);
        sharedSamplerLocations.remove(program);
        sharedAtlasBoundLocations.remove(program);
    }

    /** The page array, or a 1x1 array when paging is not active. */
    private static int sharedArrayTexture() {
        if (arrayTextureId != 0) {
            return arrayTextureId;
        }
        // Created once, and it stays bound on the unit that is active at that moment.
        if (fallbackArrayId == 0) {
            fallbackArrayId = GL11.glGenTextures();
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, fallbackArrayId);
            // One 1x1 layer with one level, and no pixel data uploaded.
            GL42.glTexStorage3D(GL30.GL_TEXTURE_2D_ARRAY, 1, GL11.GL_RGBA8, 1, 1, 1);
            GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL12.GL_TEXTURE_WRAP_R, GL12.GL_CLAMP_TO_EDGE);
        }
        return fallbackArrayId;
    }

    /** Binds the chunk texture, replacing the block atlas with the page array. */
    public static void bindChunkTexture(int texture) {
        if (arrayTextureId != 0 && (texture == atlasViewId || texture == arrayTextureId)) {
            bindTexture(GL11.GL_TEXTURE_2D, arrayTextureId);
        } else {
            bindTexture(GL11.GL_TEXTURE_2D, texture);
        }
    }

    /** Copies a filter change on the block atlas view onto the page array. */
    public static void filterArrayIfAtlas(int boundId, boolean blur, boolean mipmap) {
        // Without a view the atlas id is the array, so the filter change already reached it.
        if (arrayTextureId == 0 || boundId != atlasViewId || arrayTextureId == atlasViewId) {
            return;
        }
        // Example: blur with mipmap gives GL_LINEAR_MIPMAP_LINEAR for min, and GL_LINEAR for mag.
        // Mag never takes a mipmap mode.
        int min = mipmap
                ? (blur ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_NEAREST_MIPMAP_LINEAR)
                : (blur ? GL11.GL_LINEAR : GL11.GL_NEAREST);
        int mag = blur ? GL11.GL_LINEAR : GL11.GL_NEAREST;
        if (GL.getCapabilities().OpenGL45) {
            GL45.glTextureParameteri(arrayTextureId, GL11.GL_TEXTURE_MIN_FILTER, min);
            GL45.glTextureParameteri(arrayTextureId, GL11.GL_TEXTURE_MAG_FILTER, mag);
            return;
        }
        // Without OpenGL 4.5 the array stays bound on GL_TEXTURE_2D_ARRAY of the active unit
        // afterwards.
        GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, arrayTextureId);
        GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_MIN_FILTER, min);
        GL11.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL11.GL_TEXTURE_MAG_FILTER, mag);
    }

    /** The target a 2D texture parameter call should go to while the page array is in use. */
    public static int parameterTarget(int target) {
        if (target != GL11.GL_TEXTURE_2D) {
            return target;
        }
        // 2D parameter calls are sent to the array while a layer uploads, or when the array was
        // the last texture bound directly.
        if (uploadLayer() < 0 && (arrayTextureId == 0 || glRequestedId != arrayTextureId)) {
            return target;
        }
        return GL30.GL_TEXTURE_2D_ARRAY;
    }

    /** Resets the GL state before the block atlas reloads. */
    public static void prepareReload(int currentAtlasId) {
        // When the atlas reports the array itself (there being no view), the atlas's own reload
        // deletes it, so it is not deleted twice here.
        if (arrayTextureId != 0 && arrayTextureId != currentAtlasId) {
            GlStateManager._deleteTexture(arrayTextureId);
        }
        arrayTextureId = 0;
        atlasViewId = 0;
        textureViews = false;
        arrayBound = false;
        pageCount = 0;
        // Cached uniform locations are cleared together with the old array.
        sharedSamplerLocations.clear();
    }

    /** Creates the page array with storage for every page and mip level. */
    public static void allocateStorage(int pagesToAllocate, int size, int mipLevel) {
        // There is always at least one layer.
        pageCount = Math.max(1, pagesToAllocate);
        storedPageSize = size;
        arrayTextureId = GL11.glGenTextures();
        bindTexture(GL11.GL_TEXTURE_2D, arrayTextureId);
        int target = GL30.GL_TEXTURE_2D_ARRAY;
        int depth = pageCount;
        // Levels count the base. Example: mip 4 gives 5 levels.
        int levels = mipLevel + 1;
        // The storage is immutable, so a reload needs a new texture, which prepareReload clears
        // the way for.
        GL42.glTexStorage3D(target, levels, GL11.GL_RGBA8, size, size, depth);
        int min = mipLevel > 0 ? GL11.GL_NEAREST_MIPMAP_LINEAR : GL11.GL_NEAREST;
        GL11.glTexParameteri(target, GL11.GL_TEXTURE_MIN_FILTER, min);
        GL11.glTexParameteri(target, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(target, GL12.GL_TEXTURE_MAX_LEVEL, mipLevel);
        GL11.glTexParameteri(target, GL12.GL_TEXTURE_BASE_LEVEL, 0);
        GL11.glTexParameteri(target, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(target, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(target, GL12.GL_TEXTURE_WRAP_R, GL12.GL_CLAMP_TO_EDGE);
    }

    /**
     * Uploads the pages from the disk cache when the stitch came from it.
     *
     * @return false when there was no cached stitch or the upload failed
     */
    public static boolean uploadCached(int pagesToAllocate, int size, int mipLevel) {
        if (!cachedUpload) {
            return false;
        }
        try {
            allocateStorage(pagesToAllocate, size, mipLevel);
            // Pages are read and uploaded a band of rows at a time.
            int rowsPerChunk = 64;
            // One band is 64 rows of RGBA bytes. Example: size 16384 gives 64 * 16384 * 4 =
            // 4,194,304 bytes.
            ByteBuffer buffer = ByteBuffer.allocateDirect(rowsPerChunk * size * 4);
            for (int page = 0; page < pageCount; page++) {
                Path file = BlockAtlasPageCache.pageFile(page);
                try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
                    for (int y = 0; y < size; y += rowsPerChunk) {
                        int rows = Math.min(rowsPerChunk, size - y);
                        buffer.clear();
                        buffer.limit(rows * size * 4);
                        // The offset is computed as a long. Example: y 16320 at size 16384 gives
                        // 1,069,547,520.
                        long offset = (long) y * size * 4L;
                        while (buffer.hasRemaining()) {
                            // Positional reads leave the channel position alone. Short reads
                            // repeat until the band is full.
                            int read = channel.read(buffer, offset + buffer.position());
                            // A page file shorter than size * size * 4 bytes fails here and
                            // triggers the sprite upload fallback.
                            if (read < 0) {
                                throw new EOFException(file.toString());
                            }
                        }
                        buffer.flip();
                        // Only level 0 is read from the files. When the mip level is above 0, the
                        // other levels are generated by GL.
                        GL12.glTexSubImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, 0, y, page, size, rows, 1,
                                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
                    }
                }
            }
            if (mipLevel > 0) {
                GL30.glGenerateMipmap(GL30.GL_TEXTURE_2D_ARRAY);
            }
            LOGGER.info("Uploaded {} cached block atlas page(s)", pageCount);
            return true;
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Cached block atlas pages could not be uploaded, uploading sprites instead", exception);
            // The partial array is deleted and the flag cleared, so the caller uploads sprites
            // into new storage.
            cachedUpload = false;
            if (arrayTextureId != 0) {
                GlStateManager._deleteTexture(arrayTextureId);
                arrayTextureId = 0;
            }
            return false;
        }
    }

    /**
     * Creates the 2D view of page 0 where the GPU supports texture views.
     *
     * @return the id the block atlas should report: the view, or the array itself
     */
    public static int finishViews(int size, int mipLevel) {
        // glTextureView needs OpenGL 4.3. A failed view falls through to using the array itself.
        boolean views = GL.getCapabilities().OpenGL43;
        int levels = mipLevel + 1;
        if (views) {
            try {
                atlasViewId = createView(0, levels);
                textureViews = true;
                LOGGER.info("Block atlas page 0 is a 2D texture view of the page array");
                return atlasViewId;
            } catch (RuntimeException exception) {
                LOGGER.warn("Texture views for the block atlas failed", exception);
            }
        }
        if (!warnedNoViews) {
            warnedNoViews = true;
            LOGGER.warn("This GPU cannot make a 2D view of block atlas page 0, so a shader that samples the block atlas as one 2D image will not see it");
        }
        textureViews = false;
        // Without a view, the view id and the array id are equal. Several checks rely on this.
        atlasViewId = arrayTextureId;
        return arrayTextureId;
    }

    private static int createView(int layer, int levels) {
        int view = GL11.glGenTextures();
        // The view shares the array's storage: layer 0 and all levels.
        GL43.glTextureView(view, GL11.GL_TEXTURE_2D, arrayTextureId, GL11.GL_RGBA8, 0, levels, layer, 1);
        // This leaves the view bound on GL_TEXTURE_2D.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, view);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                levels > 1 ? GL11.GL_NEAREST_MIPMAP_LINEAR : GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, levels - 1);
        return view;
    }

    /**
     * Writes every page of the array to a PNG when there is no 2D view to dump.
     *
     * @return whether the pages were written
     */
    public static boolean dumpAtlas(ResourceLocation id, Path directory) {
        // Only runs when there is no view to dump.
        if (!isBlockAtlas(id) || arrayTextureId == 0 || textureViews) {
            return false;
        }
        // The previous framebuffer is restored and the temporary one deleted in finally.
        int previous = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        int framebuffer = GL30.glGenFramebuffers();
        try {
            Files.createDirectories(directory);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
            for (int page = 0; page < pageCount; page++) {
                // Each layer in turn is attached as the read source. Files are named with the id,
                // then _page, the page number, and _0.png.
                GL30.glFramebufferTextureLayer(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, arrayTextureId, 0, page);
                try (NativeImage image = new NativeImage(storedPageSize, storedPageSize, false)) {
                    long pixels = ((NativeImagePixelsAccessor) (Object) image).mysticmonstrosityfixes$pixels();
                    // Reads straight into the image's native pixel memory at the stored page size.
                    GL11.glReadPixels(0, 0, storedPageSize, storedPageSize, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
                    image.m_85122_();
                    image.m_85066_(directory.resolve(id.m_179910_() + "_page" + page + "_0.png"));
                }
            }
            writeSpritePages(directory, id);
            return true;
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Could not dump block atlas pages", exception);
            return false;
        } finally {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, previous);
            GL30.glDeleteFramebuffers(framebuffer);
        }
    }

    /** Writes each sprite's page and position, sorted by line. */
    public static void writeSpritePages(Path directory, ResourceLocation id) {
        if (!isBlockAtlas(id) || pages.isEmpty()) {
            return;
        }
        Path file = directory.resolve(id.m_179910_() + "_pages.txt");
        try {
            Files.createDirectories(directory);
            List<String> lines = new ArrayList<>();
            for (Map.Entry<TextureAtlasSprite, Integer> entry : pages.entrySet()) {
                TextureAtlasSprite sprite = entry.getKey();
                lines.add(sprite.m_245424_().m_246162_() + "\tpage=" + entry.getValue()
                        + "\tx=" + sprite.m_174743_() + "\ty=" + sprite.m_174744_()
                        + "\tw=" + sprite.m_245424_().m_246492_() + "\th=" + sprite.m_245424_().m_245330_());
            }
            // Sorted so the file does not depend on identity map order.
            lines.sort(String::compareTo);
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            LOGGER.warn("Could not write block atlas page list", exception);
        }
    }

    /** Installs a filter on the ModernFix logger once, for the overflow a paged stitch expects. */
    private static void quietExpectedOverflow() {
        // compareAndSet adds the filter once, even across threads.
        if (!OVERFLOW_FILTER.compareAndSet(false, true)) {
            return;
        }
        try {
            // A logging backend other than log4j core fails this cast. The failure is caught and
            // logged.
            org.apache.logging.log4j.core.Logger logger =
                    (org.apache.logging.log4j.core.Logger) LogManager.getLogger("ModernFix");
            logger.addFilter(new AtlasOverflowLogFilter());
            // addFilter gives a logger without a config of its own one that copies the root's
            // additivity and has no appenders, so its other lines must still go on to the root.
            logger.setAdditive(true);
        } catch (RuntimeException exception) {
            LOGGER.warn("Could not quiet the expected block atlas overflow line", exception);
        }
    }

    /**
     * Stitches the block atlas onto as many pages as its sprites need, or places them from
     * the disk cache when it matches.
     *
     * <p>A batch that overflows a page keeps what was placed as one page and stitches the
     * rest again. A batch of which nothing fits is split in half.
     */
    public static SpriteLoader.Preparations stitch(ResourceLocation location, int maxGpuSize,
            List<SpriteContents> sprites, int requestedMip, Executor executor) {
        int pageSize = pageSize(maxGpuSize);
        // Fusion expansion runs before the mip choice and the cache lookup, so both see the
        // expanded sprite list.
        sprites = expandFusionSprites(sprites);
        int mipLevel = chooseMipLevel(location, sprites, requestedMip);
        // Paging is marked only for this thread and is cleared in finally, even when the stitch
        // throws.
        PAGING.set(true);
        quietExpectedOverflow();
        // Cleared before the lookup, so a miss or a thrown stitch leaves uploadCached returning
        // false.
        cachedUpload = false;
        try {
            BlockAtlasPageCache.Lookup lookup = BlockAtlasPageCache.lookup(sprites, pageSize, mipLevel);
            if (lookup.hit() != null) {
                cachedUpload = true;
                return preparationsFrom(location, pageSize, mipLevel, sprites, lookup.hit(), executor);
            }
            List<Stitcher<SpriteContents>> stitched = new ArrayList<>();
            List<List<SpriteContents>> pending = new ArrayList<>();
            // pending is used as a stack. A batch overflow or a split goes to the end and is taken
            // next. Every round either keeps at least one placed sprite as a page or halves a
            // batch, so the loop ends.
            pending.add(new ArrayList<>(sprites));
            while (!pending.isEmpty()) {
                List<SpriteContents> batch = pending.remove(pending.size() - 1);
                Stitcher<SpriteContents> stitcher = new Stitcher<>(pageSize, pageSize, mipLevel);
                for (SpriteContents sprite : batch) {
                    stitcher.m_246099_(sprite);
                }
                try {
                    stitcher.m_118193_();
                    stitched.add(stitcher);
                } catch (StitcherException exception) {
                    // Compared by identity, because the overflow list is built from the same
                    // SpriteContents objects.
                    Set<SpriteContents> placed = Collections.newSetFromMap(new IdentityHashMap<>());
                    stitcher.m_118180_((contents, x, y) -> placed.add(contents));
                    // The sprites that got a position before the exception form a finished page.
                    // The rest are stitched again as a new batch.
                    if (!placed.isEmpty()) {
                        stitched.add(stitcher);
                        List<SpriteContents> overflow = new ArrayList<>();
                        for (SpriteContents sprite : batch) {
                            if (!placed.contains(sprite)) {
                                overflow.add(sprite);
                            }
                        }
                        if (!overflow.isEmpty()) {
                            pending.add(overflow);
                        }
                        continue;
                    }
                    // A single sprite that fits nowhere on an empty page cannot be split further,
                    // so it ends in a crash report.
                    if (batch.size() <= 1) {
                        throw stitchFailure(exception, pageSize);
                    }
                    // The second half is pushed first so the first half is stitched next. This
                    // keeps pages roughly in list order.
                    int mid = batch.size() / 2;
                    pending.add(new ArrayList<>(batch.subList(mid, batch.size())));
                    pending.add(new ArrayList<>(batch.subList(0, mid)));
                }
            }
            // An empty sprite list still yields one empty page, so the page count is never zero.
            if (stitched.isEmpty()) {
                Stitcher<SpriteContents> empty = new Stitcher<>(pageSize, pageSize, mipLevel);
                empty.m_118193_();
                stitched.add(empty);
            }
            Map<TextureAtlasSprite, Integer> builtPages = new IdentityHashMap<>();
            Map<ResourceLocation, TextureAtlasSprite> regions = new HashMap<>();
            List<BlockAtlasPageCache.Placed> placed = new ArrayList<>();
            int pageIndex = 0;
            for (Stitcher<SpriteContents> stitcher : stitched) {
                // The page number is the stitcher's position in stitched, which is the same order
                // the cache saves.
                int page = pageIndex++;
                stitcher.m_118180_((contents, x, y) -> {
                    placed.add(new BlockAtlasPageCache.Placed(contents, page, x, y));
                    TextureAtlasSprite sprite = spriteAt(location, contents, pageSize, x, y);
                    builtPages.put(sprite, page);
                    regions.put(contents.m_246162_(), sprite);
                });
            }
            sealPages(regions, builtPages, pageSize, mipLevel);
            warnedPageLimit = false;
            BlockAtlasPageCache.save(placed, pageSize, mipLevel, stitched.size(), lookup.hash());
            LOGGER.info("Stitched {} block sprites into {} page(s) of {}x{}",
                    regions.size(), stitched.size(), pageSize, pageSize);
            return ready(location, pageSize, mipLevel, regions, executor);
        } finally {
            PAGING.set(false);
        }
    }

    /**
     * Compiles a block atlas fragment shader's preprocessed lines, patched to sample the
     * page array when it samples the block atlas.
     */
    private static final ThreadLocal<String> COMPILING_SHADER = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> COMPILING_FRAGMENT = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<com.mojang.blaze3d.preprocessor.GlslPreprocessor> COMPILING_PREPROCESSOR =
            new ThreadLocal<>();

    public static void beginCompile(com.mojang.blaze3d.shaders.Program.Type type, String name,
                                    com.mojang.blaze3d.preprocessor.GlslPreprocessor preprocessor) {
        COMPILING_SHADER.set(name);
        COMPILING_FRAGMENT.set(type == com.mojang.blaze3d.shaders.Program.Type.FRAGMENT);
        COMPILING_PREPROCESSOR.set(preprocessor);
    }

    public static void endCompile() {
        COMPILING_SHADER.remove();
        COMPILING_FRAGMENT.remove();
        COMPILING_PREPROCESSOR.remove();
    }

    /**
     * Patches a fragment shader's preprocessed lines to sample block atlas pages. Other
     * shaders, and every shader while a shader pack is active, come back unchanged.
     */
    public static List<String> rewriteProcessed(List<String> processed) {
        boolean fragment = Boolean.TRUE.equals(COMPILING_FRAGMENT.get());
        String name = COMPILING_SHADER.get();
        if (!fragment || processed == null) {
            return processed;
        }

        // Both registrations are dropped, so the bind hooks stop treating this program as patched.
        if (shaderPackActive()) {
            BlockAtlasShaderPatch.forget(name);
            BlockAtlasShaderPatch.forgetShared(name);
            return processed;
        }

        // The litter shader is checked first, then shared shaders, then block atlas shaders. A
        // shader that matches no branch gets neither registration.
        if ("litter_solid".equals(BlockAtlasShaderPatch.simpleName(name))) {
            BlockAtlasShaderPatch.forget(name);
            BlockAtlasShaderPatch.Fragment litter = BlockAtlasShaderPatch.patchLitterAtlas(String.join("\n", processed));
            if (litter.status() == BlockAtlasShaderPatch.Status.PATCHED) {
                BlockAtlasShaderPatch.rememberShared(name);
                LOGGER.info("Patched Let There Be Atmosphere litter shader {} to sample block atlas pages from U", name);
                return List.of(litter.source());
            }
            BlockAtlasShaderPatch.forgetShared(name);
            if (litter.status() == BlockAtlasShaderPatch.Status.FAILED) {
                LOGGER.warn("Could not patch Let There Be Atmosphere litter shader {} for paged sampling", name);
            }
            return processed;
        }

        if (BlockAtlasShaderPatch.isSharedAtlasShader(name)) {
            BlockAtlasShaderPatch.forget(name);
            BlockAtlasShaderPatch.Fragment shared = BlockAtlasShaderPatch.patchSharedFragment(String.join("\n", processed));
            if (shared.status() == BlockAtlasShaderPatch.Status.PATCHED) {
                BlockAtlasShaderPatch.rememberShared(name);
                LOGGER.info("Patched shared block atlas shader {} to sample later pages from U", name);
                return List.of(shared.source());
            }
            BlockAtlasShaderPatch.forgetShared(name);
            if (shared.status() == BlockAtlasShaderPatch.Status.FAILED) {
                LOGGER.warn("Could not patch block atlas entity shader {} for paged sampling", name);
            }
            return processed;
        }

        // Every shader that reaches this point is registered as not shared.
        BlockAtlasShaderPatch.forgetShared(name);

        if (!BlockAtlasShaderPatch.isBlockAtlasShader(name)) {
            BlockAtlasShaderPatch.forget(name);
            return processed;
        }

        BlockAtlasShaderPatch.Fragment patched = BlockAtlasShaderPatch.patchFragment(String.join("\n", processed));
        // A failed in-place patch retries with the shipped copy. Any status other than PATCHED
        // leaves the source as it was.
        if (patched.status() == BlockAtlasShaderPatch.Status.FAILED) {
            String shipped = shippedShader(name);
            com.mojang.blaze3d.preprocessor.GlslPreprocessor preprocessor = COMPILING_PREPROCESSOR.get();
            if (shipped == null || preprocessor == null) {
                LOGGER.warn("Could not patch block atlas shader {} for paged sampling", name);
                BlockAtlasShaderPatch.forget(name);
                return processed;
            }
            // The shipped copy is run through the same preprocessor as the shader it replaces.
            LOGGER.info("Block atlas shader {} could not be patched in place, using the shipped paged copy", name);
            // The shipped copy is preprocessed the same way, so its includes and defines match the
            // shader it replaces.
            processed = preprocessor.m_166461_(shipped);
            patched = BlockAtlasShaderPatch.patchFragment(String.join("\n", processed));
        }
        // The patched source comes back as one element joined with newlines.
        if (patched.status() == BlockAtlasShaderPatch.Status.PATCHED) {
            BlockAtlasShaderPatch.remember(name);
            LOGGER.info("Patched block atlas shader {} to sample pages from U", name);
            return List.of(patched.source());
        }
        BlockAtlasShaderPatch.forget(name);
        return processed;
    }

    /** The mod's own fragment source for a block atlas shader, or null when none ships. */
    private static String shippedShader(String name) {
        String simple = BlockAtlasShaderPatch.simpleName(name);
        // The particle shader is in the set but has no shipped copy. Example: rendertype_solid
        // reads rendertype_solid.fsh.
        if (!PAGED_SHADERS.contains(simple) || "mmf_block_particle".equals(simple)) {
            return null;
        }
        String file = simple + ".fsh";
        try (java.io.InputStream in = BlockAtlasPages.class.getResourceAsStream(
                "/assets/mysticmonstrosityfixes/shaders/core/" + file)) {
            if (in == null) {
                return null;
            }
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            LOGGER.warn("Could not read paged shader {}", file, e);
            return null;
        }
    }

    private static boolean loggedSodiumShader;

    /** Rewrites a parsed Sodium shader source; null stays null. */
    public static String rewriteParsedSodiumShader(String source) {
        if (source == null) {
            return null;
        }
        return rewriteSodiumShader(
                new ResourceLocation("sodium", "include/parsed"),
                source);
    }

    /**
     * Makes a Sodium chunk shader sample the page array: the fragment shader reads the page
     * from v_AtlasPage, which the vertex shader takes from the material bits or the whole
     * part of U.
     */
    public static String rewriteSodiumShader(ResourceLocation location, String source) {
        if (shaderPackActive()) {
            return source;
        }

        String path = location.m_135815_();
        boolean blockLayer = path.contains("block_layer");
        // Anything already holding the array sampler or v_AtlasPage is returned untouched, so
        // rewriting twice changes nothing.
        if (source.contains("sampler2DArray u_BlockTex") || source.contains("v_AtlasPage")) {
            // Already rewritten.
            return source;
        }
        // Fragment hook: the sampler becomes a 2D array and the page is the layer coordinate. An
        // integer varying must be flat.
        if (source.contains("uniform sampler2D u_BlockTex;")
                && source.contains("texture(u_BlockTex, v_TexCoord, v_MaterialMipBias)")) {
            String rewritten = source.replace(
                    "uniform sampler2D u_BlockTex;",
                    "uniform sampler2DArray u_BlockTex;\nflat in uint v_AtlasPage;");
            rewritten = rewritten.replace(
                    "texture(u_BlockTex, v_TexCoord, v_MaterialMipBias)",
                    "texture(u_BlockTex, vec3(v_TexCoord, float(v_AtlasPage)), v_MaterialMipBias)");
            noteSodiumRewrite(source, rewritten, location);
            return rewritten;
        }
        // Vertex hook: compressed vertices take the page from material bits 3 to 7. Others take
        // floor(U), clamped to 0 through 31, and keep only the fraction. Example: U 2.25 gives
        // page 2 and U 0.25.
        if (source.contains("out vec2 v_TexCoord;")
                && source.contains("v_TexCoord = _vert_tex_diffuse_coord;")) {
            String rewritten = source.replace(
                    "out vec2 v_TexCoord;",
                    "out vec2 v_TexCoord;\nflat out uint v_AtlasPage;");
            rewritten = rewritten.replace(
                    "v_TexCoord = _vert_tex_diffuse_coord;",
                    "v_TexCoord = _vert_tex_diffuse_coord;\n" +
                            "    #ifdef USE_VERTEX_COMPRESSION\n" +
                            "    v_AtlasPage = (_material_params >> 3u) & 31u;\n" +
                            "    #else\n" +
                            "    v_AtlasPage = uint(clamp(floor(_vert_tex_diffuse_coord.x), 0.0, 31.0));\n" +
                            "    v_TexCoord.x = _vert_tex_diffuse_coord.x - floor(_vert_tex_diffuse_coord.x);\n" +
                            "    #endif");
            noteSodiumRewrite(source, rewritten, location);
            return rewritten;
        }
        // Calling with an unchanged source is what triggers the single warning.
        if (blockLayer) {
            // A block_layer shader without a hook point is reported once.
            noteSodiumRewrite(source, source, location);
        }
        return source;
    }

    private static void noteSodiumRewrite(String source, String rewritten, ResourceLocation location) {
        // Only an unchanged source is reported, and only the first time.
        if (!rewritten.equals(source) || loggedSodiumShader) {
            return;
        }
        loggedSodiumShader = true;
        LOGGER.warn("Embeddium chunk shader {} has no block-atlas page hook, so chunk "
                + "meshes stay on page 0", location);
    }

    private static ShaderInstance terrainParticleShader;
    private static ResourceManager terrainParticleManager;

    /** The mod's block particle shader, reloaded whenever the resource manager changes. */
    public static ShaderInstance terrainParticleShader() {
        ResourceManager manager = Minecraft.m_91087_().m_91098_();
        // Rebuilt whenever the resource manager instance changes. The old program is closed first.
        if (terrainParticleShader == null || terrainParticleManager != manager) {
            if (terrainParticleShader != null) {
                terrainParticleShader.close();
            }
            try {
                terrainParticleShader = new ShaderInstance(manager,
                        new ResourceLocation("mysticmonstrosityfixes", "mmf_block_particle"),
                        DefaultVertexFormat.f_85813_);
            } catch (IOException exception) {
                // A shader that fails to load crashes with a report.
                throw new ReportedException(CrashReport.m_127521_(exception, "Loading block atlas particle shader"));
            }
            terrainParticleManager = manager;
        }
        return terrainParticleShader;
    }

    /** How many pages the current stitch produced. */
    public static int pageCount() {
        return pageCount;
    }

    /** Lets Fusion expand its sprites before stitching, when Fusion is installed. */
    private static List<SpriteContents> expandFusionSprites(List<SpriteContents> sprites) {
        try {
            Class<?> handler = Class.forName("com.supermartijn642.fusion.texture.TextureCreationHandler");
            java.lang.reflect.Method expand = handler.getDeclaredMethod("onStitchSprites", List.class);
            List<SpriteContents> expanded = (List<SpriteContents>) expand.invoke(null, sprites);
            // A null result keeps the input list.
            if (expanded == null) {
                return sprites;
            }
            if (expanded != sprites) {
                LOGGER.info("Expanded Fusion sheet placeholders before paging the block atlas");
            }
            return expanded;
        } catch (ClassNotFoundException missing) {
            return sprites;
        } catch (ReflectiveOperationException errored) {
            LOGGER.warn("Could not expand Fusion sheets for the paged block atlas", errored);
            return sprites;
        }
    }

    /**
     * Lets Fusion finish its sprites, then records the page of every sprite in
     * {@code regions} by the page its name was stitched on.
     */
    private static void sealPages(Map<ResourceLocation, TextureAtlasSprite> regions,
            Map<TextureAtlasSprite, Integer> stitched,
            int pageSize, int mipLevel) {
        // Pages are captured by name before Fusion runs, because Fusion may swap the sprite
        // objects in regions.
        Map<ResourceLocation, Integer> pageByName = new java.util.HashMap<>();
        for (Map.Entry<TextureAtlasSprite, Integer> entry : stitched.entrySet()) {
            pageByName.put(entry.getKey().m_245424_().m_246162_(), entry.getValue());
        }

        finishFusionSprites(regions, pageSize, mipLevel);

        Map<TextureAtlasSprite, Integer> paged = new java.util.IdentityHashMap<>();
        for (Map.Entry<ResourceLocation, TextureAtlasSprite> entry : regions.entrySet()) {
            Integer page = pageByName.get(entry.getKey());
            if (page == null) {
                // A replaced sprite is found by the region's name first, then by the name of its
                // own contents. A sprite that matches neither is left out of the table. pageOf
                // then falls back to the name lookup or page 0.
                page = pageByName.get(entry.getValue().m_245424_().m_246162_());
            }
            if (page != null) {
                paged.put(entry.getValue(), page);
            }
        }
        assignPages(paged);
    }

    /** Calls Fusion's post-stitch hook, when Fusion is installed. */
    private static void finishFusionSprites(Map<ResourceLocation, TextureAtlasSprite> regions,
                                            int pageSize, int mipLevel) {
        // The page tables are hidden while Fusion runs and restored afterwards.
        Map<TextureAtlasSprite, Integer> savedPages = pages;
        // While Fusion runs, every pageOf lookup answers page 0. The finally block restores both
        // tables even when Fusion fails.
        Map<ResourceLocation, Integer> savedNames = pagesByName;
        pages = Map.of();
        pagesByName = Map.of();
        try {
            Class<?> handler = Class.forName("com.supermartijn642.fusion.texture.TextureCreationHandler");
            java.lang.reflect.Method after = handler.getDeclaredMethod("afterLoadSprites",
                    Map.class, int.class, int.class, Stitcher.class);
            // Fusion gets the page size as both atlas dimensions and a new empty stitcher.
            after.invoke(null, regions, pageSize, pageSize, new Stitcher<SpriteContents>(pageSize, pageSize, mipLevel));
            int fusionSprites = 0;
            for (TextureAtlasSprite sprite : regions.values()) {
                String contentsClass = sprite.m_245424_().getClass().getName();
                if (contentsClass.startsWith("com.supermartijn642.fusion.texture.Fusion")) {
                    fusionSprites++;
                }
            }
            if (fusionSprites > 0) {
                LOGGER.info("Built {} Fusion sprites on the paged block atlas", fusionSprites);
            }
        } catch (ClassNotFoundException missing) {
            // Fusion is not installed.
        } catch (ReflectiveOperationException errored) {
            LOGGER.warn("Could not finish Fusion connected textures on the paged block atlas",
                    errored);
        } finally {
            pages = savedPages;
            pagesByName = savedNames;
        }
    }

    /** Publishes the page table, both by sprite and by name. */
    private static void assignPages(Map<TextureAtlasSprite, Integer> builtPages) {
        Map<ResourceLocation, Integer> names = new java.util.HashMap<>();
        for (Map.Entry<TextureAtlasSprite, Integer> entry : builtPages.entrySet()) {
            names.put(entry.getKey().m_245424_().m_246162_(), entry.getValue());
        }
        // The map is published without a copy, so the caller must not change it afterwards. It
        // stays keyed by identity.
        pages = builtPages;
        pagesByName = Map.copyOf(names);
    }

    /** Builds one placed sprite through Forge's hook, or the vanilla constructor. */
    private static TextureAtlasSprite spriteAt(ResourceLocation location, SpriteContents contents,
                                               int pageSize, int x, int y) {
        TextureAtlasSprite sprite = ForgeHooksClient.loadTextureAtlasSprite(
                location, contents, pageSize, pageSize, x, y, contents.f_243731_.length - 1);
        // When Forge's hook returns null, the vanilla constructor is used.
        if (sprite == null) {
            sprite = TextureAtlasSpriteInvoker.mysticmonstrosityfixes$create(
                    location, contents, pageSize, pageSize, x, y);
        }
        return sprite;
    }

    private static SpriteLoader.Preparations preparationsFrom(ResourceLocation location,
                                                              int pageSize, int mipLevel, List<SpriteContents> sprites,
                                                              BlockAtlasPageCache.Hit hit, Executor executor) {
        Map<TextureAtlasSprite, Integer> builtPages = new java.util.IdentityHashMap<>();
        Map<ResourceLocation, TextureAtlasSprite> regions = new HashMap<>();
        for (SpriteContents contents : sprites) {
            // Each sprite takes the page and position the cache recorded under its name.
            BlockAtlasPageCache.Placement placement = hit.placements().get(contents.m_246162_());
            TextureAtlasSprite sprite = spriteAt(location, contents, pageSize, placement.x(), placement.y());
            builtPages.put(sprite, placement.page());
            regions.put(contents.m_246162_(), sprite);
        }
        sealPages(regions, builtPages, pageSize, mipLevel);
        warnedPageLimit = false;
        LOGGER.info("Placed {} block sprites from the disk cache onto {} page(s) of {}x{}",
                regions.size(), hit.pages(), pageSize, pageSize);
        return ready(location, pageSize, mipLevel, regions, executor);
    }

    private static SpriteLoader.Preparations ready(ResourceLocation location, int pageSize, int mipLevel,
                                                   Map<ResourceLocation, TextureAtlasSprite> regions, Executor executor) {
        rememberSprites(regions);
        // Null when the missing sprite is not among the regions.
        TextureAtlasSprite missing = regions.get(MissingTextureAtlasSprite.m_118071_());
        CompletableFuture<Void> future;
        // Mipmaps are generated on the executor. At mip 0 the future is already complete.
        if (mipLevel > 0) {
            future = CompletableFuture.runAsync(() -> {
                for (TextureAtlasSprite sprite : regions.values()) {
                    sprite.m_245424_().m_246368_(mipLevel);
                }
            }, executor);
        } else {
            future = CompletableFuture.completedFuture(null);
        }
        // The reported atlas size is one page, not the total of all pages.
        return new SpriteLoader.Preparations(pageSize, pageSize, mipLevel, missing, regions, future);
    }

    private static int pageSize(int maxGpuSize) {
        // Example: max 10000 becomes 8192 and logs a warning. 32768 caps to 16384 without a
        // warning. Zero or a negative size gives 1.
        int capped = Math.min(PAGE_SIZE, Math.max(1, maxGpuSize));
        // Pages are the largest power of two that fits.
        int power = Integer.highestOneBit(capped);
        if (power < PAGE_SIZE) {
            LOGGER.warn("This GPU's max texture size is {} so block atlas pages are {}x{}", maxGpuSize, power, power);
        }
        return power;
    }

    private static int chooseMipLevel(ResourceLocation location, List<SpriteContents> sprites, int requestedMip) {
        int smallest = Integer.MAX_VALUE;
        // Example: requested mip 4 starts at 16. A 24x16 sprite has a lowest set bit of 8, so the
        // limit drops to 8.
        int mipTexel = 1 << requestedMip;
        for (SpriteContents sprite : sprites) {
            smallest = Math.min(smallest, Math.min(sprite.m_246492_(), sprite.m_245330_()));
            int lowest = Math.min(Integer.lowestOneBit(sprite.m_246492_()), Integer.lowestOneBit(sprite.m_245330_()));
            if (lowest < mipTexel) {
                LOGGER.warn("Texture {} with size {}x{} limits mip level from {} to {}",
                        sprite.m_246162_(), sprite.m_246492_(), sprite.m_245330_(),
                        Mth.m_14173_(mipTexel), Mth.m_14173_(lowest));
                mipTexel = lowest;
            }
        }
        // With no sprites, the requested level is used as it is.
        if (sprites.isEmpty()) {
            return requestedMip;
        }
        int fromSmallest = Mth.m_14173_(Math.min(smallest, mipTexel));
        // Lowering only happens when Forge's config allows it. Otherwise the requested level is
        // kept, even though a sprite limits it.
        if (fromSmallest < requestedMip && ForgeConfig.CLIENT.allowMipmapLowering()) {
            LOGGER.warn("{}: dropping miplevel from {} to {}, because of minimum power of two: {}",
                    location, requestedMip, fromSmallest, Math.min(smallest, mipTexel));
            return fromSmallest;
        }
        return requestedMip;
    }

    private static ReportedException stitchFailure(StitcherException exception, int pageSize) {
        CrashReport report = CrashReport.m_127521_(exception, "Stitching");
        CrashReportCategory category = report.m_127514_("Stitcher");
        category.m_128159_("Sprites", exception.m_118258_().stream().map(entry ->
                String.format(Locale.ROOT, "%s[%dx%d]", entry.m_246162_(),
                        entry.m_246492_(), entry.m_245330_())).collect(Collectors.joining(",")));
        category.m_128159_("Page Size", pageSize);
        return new ReportedException(report);
    }
}
