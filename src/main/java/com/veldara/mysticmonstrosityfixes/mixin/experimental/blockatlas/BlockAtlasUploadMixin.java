/*
 * Replaces TextureAtlas.upload for the block atlas with a paged upload into the layers of a
 * texture array, and routes sprite lookup, name listing, dumps and animation ticks through
 * BlockAtlasPages. The upload resets the paging state, counts pages from the sprites, then either
 * reuses a cached upload or allocates fresh storage. It uploads each sprite between beginLayer and
 * endLayer for that sprite's page. The finished views replace f_117950_, the filter is set, and
 * the content and ticker lists are rebuilt before Forge's stitched-post hook fires.
 */
package com.veldara.mysticmonstrosityfixes.mixin.experimental.blockatlas;

import com.veldara.mysticmonstrosityfixes.BlockAtlasPageCache;
import com.veldara.mysticmonstrosityfixes.BlockAtlasPages;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.CrashReport;
import net.minecraft.CrashReportCategory;
import net.minecraft.ReportedException;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.ForgeHooksClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Extending AbstractTexture lets this mixin read and assign f_117950_ and call m_117960_ directly.
 */
@Mixin(TextureAtlas.class)
public abstract class BlockAtlasUploadMixin extends AbstractTexture {
    @Shadow
    private List<SpriteContents> f_118263_;

    @Shadow
    private List<TextureAtlasSprite.Ticker> f_118262_;

    @Shadow
    private Map<ResourceLocation, TextureAtlasSprite> f_118264_;

    @Shadow
    private ResourceLocation f_118265_;

    @Shadow
    private int f_276067_;

    @Shadow
    private int f_276070_;

    @Shadow
    private int f_276072_;

    @Inject(method = "upload", at = @At("HEAD"), cancellable = true)
    private void mysticmonstrosityfixes$uploadPages(SpriteLoader.Preparations preparations, CallbackInfo callback) {
        if (!BlockAtlasPages.isBlockAtlas(this.f_118265_)) {
            return;
        }

        // Even without paging, prepareReload receives the old f_117950_ and m_118329_ is called.
        // The hook is not cancelled, so the vanilla upload body then runs.
        if (BlockAtlasPages.shaderPackActive()) {
            // No paging array: do a normal atlas upload.
            BlockAtlasPages.prepareReload(this.f_117950_);
            ((TextureAtlas) (Object) this).m_118329_();
            return;
        }

        // Ticker page records are cleared first, so tickers from the previous load do not keep
        // their old pages.
        BlockAtlasPages.clearTickers();
        BlockAtlasPages.prepareReload(this.f_117950_);
        ((TextureAtlas) (Object) this).m_118329_();

        // The page count is one more than the highest page any sprite sits on, and never below 1:
        // sprites on pages 0, 0 and 2 give 3, and an empty sprite map gives 1.
        int pages = 1;
        for (TextureAtlasSprite sprite : preparations.f_243807_().values()) {
            pages = Math.max(pages, BlockAtlasPages.pageOf(sprite) + 1);
        }

        // When uploadCached returns true, sprites whose contents the cache stores skip their own
        // upload in the loop below.
        boolean uploaded = BlockAtlasPages.uploadCached(
                pages,
                preparations.f_243669_(),
                preparations.f_244353_()
        );

        // Without a cached upload, storage for every page is allocated before any sprite writes
        // into it.
        if (!uploaded) {
            BlockAtlasPages.allocateStorage(
                    pages,
                    preparations.f_243669_(),
                    preparations.f_244353_()
            );
        }
        // The vanilla body is cancelled at the end, so these fields are assigned here from the
        // preparations.
        this.f_276067_ = preparations.f_243669_();
        this.f_276070_ = preparations.f_244632_();
        this.f_276072_ = preparations.f_244353_();
        // An immutable copy of the sprite map is stored, and that same copy is passed to
        // rememberSprites.
        this.f_118264_ = Map.copyOf(preparations.f_243807_());
        BlockAtlasPages.rememberSprites(this.f_118264_);

        List<SpriteContents> contents = new ArrayList<>();
        List<TextureAtlasSprite.Ticker> tickers = new ArrayList<>();

        for (TextureAtlasSprite sprite : preparations.f_243807_().values()) {
            contents.add(sprite.m_245424_());

            int page = BlockAtlasPages.pageOf(sprite);
            // A sprite is uploaded when nothing came from the cache, or when the cache does not
            // store its contents; otherwise it is left to the cached data.
            if (!uploaded || !BlockAtlasPageCache.storesSprite(sprite.m_245424_())) {
                // The layer opened for this sprite's page wraps m_118416_, and endLayer runs in
                // finally, so a failing sprite never leaves a layer open.
                BlockAtlasPages.beginLayer(page);
                try {
                    sprite.m_118416_();
                } catch (Throwable throwable) {
                    // Any failure becomes a ReportedException whose crash report names the atlas
                    // path, the sprite and its page.
                    CrashReport report = CrashReport.m_127521_(throwable, "Stitching texture atlas");
                    CrashReportCategory category = report.m_127514_("Texture being stitched together");
                    category.m_128159_("Atlas path", this.f_118265_);
                    category.m_128159_("Sprite", sprite);
                    category.m_128159_("Page", page);
                    throw new ReportedException(report);
                } finally {
                    BlockAtlasPages.endLayer();
                }
            }

            // Only sprites with a non-null ticker are animated. Each one is recorded with its page
            // so that the tick redirect below can reopen the same layer.
            TextureAtlasSprite.Ticker ticker = sprite.m_247406_();
            if (ticker != null) {
                BlockAtlasPages.rememberTicker(ticker, page);
                tickers.add(ticker);
            }
        }

        // The finished page views become the atlas texture id.
        this.f_117950_ = BlockAtlasPages.finishViews(
                preparations.f_243669_(),
                preparations.f_244353_()
        );
        // The second argument is true only when f_244353_ is above 0: 4 gives true, 0 gives false.
        this.m_117960_(false, preparations.f_244353_() > 0);
        // Both lists are unmodifiable copies covering every sprite in the preparations, not just
        // those uploaded in this pass.
        this.f_118263_ = List.copyOf(contents);
        this.f_118262_ = List.copyOf(tickers);
        // The stitched-post event fires after the fields are filled but before any page-zero name
        // limit applies, so listeners see the full sprite map.
        ForgeHooksClient.onTextureStitchedPost((TextureAtlas) (Object) this);

        // Optionally expose only the sprites on page zero by name.
        if (BlockAtlasPages.limitNamesToPageZero()) {
            // The map is narrowed only after the event, and only when limitNamesToPageZero returns
            // true.
            this.f_118264_ = BlockAtlasPages.spritesOnPage(0);
        }

        // Cancelling skips the vanilla body, so the state assigned above is all this path sets.
        callback.cancel();
    }

    @Inject(method = "getSprite", at = @At("HEAD"), cancellable = true)
    private void mysticmonstrosityfixes$spriteOnAnyPage(
            ResourceLocation name,
            CallbackInfoReturnable<TextureAtlasSprite> callback
    ) {
        // A non-null sprite from BlockAtlasPages takes precedence; null lets the vanilla getSprite
        // run.
        TextureAtlasSprite sprite = BlockAtlasPages.sprite(this.f_118265_, name);
        if (sprite != null) {
            callback.setReturnValue(sprite);
        }
    }

    @Inject(method = "getTextureLocations", at = @At("HEAD"), cancellable = true, remap = false)
    private void mysticmonstrosityfixes$allSpriteNames(CallbackInfoReturnable<Set<ResourceLocation>> callback) {
        // A null set lets the vanilla getTextureLocations answer instead.
        Set<ResourceLocation> names = BlockAtlasPages.spriteNames(this.f_118265_);
        if (names != null) {
            callback.setReturnValue(names);
        }
    }

    @Inject(method = "dumpContents", at = @At("HEAD"), cancellable = true)
    private void mysticmonstrosityfixes$dumpPages(ResourceLocation id, Path path, CallbackInfo callback) {
        // When dumpAtlas returns true the vanilla dump is cancelled, and the RETURN hook below is
        // then never reached.
        if (BlockAtlasPages.dumpAtlas(id, path)) {
            callback.cancel();
        }
    }

    @Inject(method = "dumpContents", at = @At("RETURN"))
    private void mysticmonstrosityfixes$writePageList(ResourceLocation id, Path path, CallbackInfo callback) {
        // This runs only when the vanilla dump body completed, which means dumpAtlas returned
        // false; the page list is written for the same path and id.
        BlockAtlasPages.writeSpritePages(path, id);
    }

    /**
     * Every tickAndUpload call in cycleAnimationFrames passes through here, for every
     * TextureAtlas, so the atlas check inside is needed.
     */
    @Redirect(
            method = "cycleAnimationFrames",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/texture/TextureAtlasSprite$Ticker;tickAndUpload()V"
            )
    )
    private void mysticmonstrosityfixes$tickOnPage(TextureAtlasSprite.Ticker ticker) {
        // Other atlases, and the block atlas without a page array, tick as vanilla does. The block
        // atlas wraps each tick in the ticker's recorded page, and finally ends the layer even if
        // the tick throws.
        if (!BlockAtlasPages.isBlockAtlas(this.f_118265_) || !BlockAtlasPages.hasArray()) {
            ticker.m_245385_();
            return;
        }

        BlockAtlasPages.beginLayer(BlockAtlasPages.pageOfTicker(ticker));
        try {
            ticker.m_245385_();
        } finally {
            BlockAtlasPages.endLayer();
        }
    }
}
