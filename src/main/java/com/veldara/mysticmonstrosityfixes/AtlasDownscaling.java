/*
 * Shrinks atlas sprites chosen by user rules before Minecraft builds their sprite contents. A
 * sprite is downscaled when its "namespace:path" id fully matches a rule's regex; the first
 * matching rule in file order wins. Every animation frame is then reduced by a power of two with
 * an alpha-weighted box average. Rules are parsed lazily from the entries file and cached until
 * invalidateRules clears them, and each thread keeps its own matchers. On success the original
 * image is closed and the new contents own the scaled one. On any downscaling failure the original
 * image is used as it is.
 */
package com.veldara.mysticmonstrosityfixes;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.veldara.mysticmonstrosityfixes.mixin.fixes.AtlasDownscalingNativeImageAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/**
 * Builds downscaled sprite contents for atlas sprites matched by a user entry.
 *
 * <p>Entries are read from {@value AtlasDownscalingEntries#FILE_NAME}.
 */
public final class AtlasDownscaling {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Caps the shift so that 1L << shift stays inside a long; at 2^40 every int dimension already
     * floors to 1.
     */
    private static final long MAX_DIVISOR_SHIFT = 40L;
    /**
     * Per-thread because a Matcher holds matching state and each lookup rewrites the shared
     * SpriteId in place.
     */
    private static final ThreadLocal<MatchState> MATCH_STATE =
            ThreadLocal.withInitial(MatchState::new);

    /**
     * Null means not yet parsed; it is volatile so the unlocked fast path in rules() sees a list
     * that another thread has fully published.
     */
    private static volatile List<Rule> rules;

    private AtlasDownscaling() {
    }

    /**
     * The next lookup re-reads the entries file, and each thread's MatchState rebuilds its
     * matchers because the new list is a different instance.
     */
    public static void invalidateRules() {
        synchronized (AtlasDownscaling.class) {
            rules = null;
        }
    }

    /**
     * Creates the atlas contents selected by MMF's entries, or the unchanged contents for
     * every sprite that no entry matches.
     */
    public static SpriteContents create(
            ResourceLocation name,
            FrameSize frameSize,
            NativeImage image,
            AnimationMetadataSection animation) {
        Rule rule = ruleFor(name);
        if (rule == null) {
            return new SpriteContents(name, frameSize, image, animation, null);
        }
        // The divisor is 2^factor, so factor 2 turns a 64x32 frame into 16x8, and a 3x64 frame
        // into 1x16 because results floor and never drop below 1.
        long divisor = divisor(rule.factor());
        int width = (int) Math.max(1L, frameSize.f_244129_() / divisor);
        int height = (int) Math.max(1L, frameSize.f_244503_() / divisor);
        // When the frame cannot shrink, as with a 1x1 frame, no copy is made and the contents are
        // built from the original image.
        if (width == frameSize.f_244129_() && height == frameSize.f_244503_()) {
            return new SpriteContents(name, frameSize, image, animation, null);
        }
        FrameSize scaledSize = new FrameSize(width, height);

        // The finally block records the elapsed time whether downscaling succeeds or fails.
        long started = System.nanoTime();
        NativeImage scaled;
        try {
            scaled = downscale(image, frameSize, scaledSize);
        } catch (RuntimeException exception) {
            LOGGER.warn(
                    "Could not downscale atlas sprite {} by 1/{}; keeping the {}x{} image",
                    name,
                    divisor,
                    frameSize.f_244129_(),
                    frameSize.f_244503_(),
                    exception);
            return new SpriteContents(name, frameSize, image, animation, null);
        } finally {
            AtlasDownscalingTiming.add(System.nanoTime() - started);
        }

        // The original is closed only after the new contents exist; if construction throws, the
        // scaled copy is released and the caller still owns the original.
        try {
            SpriteContents contents = new SpriteContents(name, scaledSize, scaled, animation, null);
            image.close();
            AtlasDownscalingLog.log(name, rule.label(), width, height);
            return contents;
        } catch (RuntimeException | Error exception) {
            scaled.close();
            throw exception;
        }
    }

    /**
     * Returns null when no rule applies, which includes an empty rule list.
     */
    private static Rule ruleFor(ResourceLocation name) {
        List<Rule> current = rules();
        if (current.isEmpty()) {
            return null;
        }
        MatchState state = MATCH_STATE.get();
        // The SpriteId must hold this sprite's id before matching; reset() then makes each matcher
        // read the rewritten characters from the start.
        state.update(current, name);
        Matcher[] matchers = state.matchers;
        for (int i = 0; i < matchers.length; i++) {
            // matches() needs the whole id to match, not just a substring.
            if (matchers[i].reset().matches()) {
                return current.get(i);
            }
        }
        return null;
    }

    /**
     * Double-checked locking: the lock is taken only until the first parse has been stored.
     */
    private static List<Rule> rules() {
        List<Rule> current = rules;
        if (current != null) {
            return current;
        }
        synchronized (AtlasDownscaling.class) {
            if (rules == null) {
                // A failed read yields an empty list, which is also cached until the next
                // invalidation.
                rules = parse(AtlasDownscalingEntries.read());
            }
            return rules;
        }
    }

    /**
     * Bad entries are skipped with a warning, so one broken line does not disable the others.
     */
    private static List<Rule> parse(List<String> entries) {
        List<Rule> parsed = new ArrayList<>(entries.size());
        for (String entry : entries) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            // The last '=' is used so that a regex may itself contain '='. A value of 0 or less
            // means no '=' or nothing before it.
            int separator = entry.lastIndexOf('=');
            if (separator <= 0 || separator == entry.length() - 1) {
                LOGGER.warn(
                        "Ignoring atlas downscaling entry \"{}\": expected \"<sprite id regex>=<factor>\"",
                        entry);
                continue;
            }
            String regex = entry.substring(0, separator).trim();
            String factorText = entry.substring(separator + 1).trim();
            int factor;
            try {
                // Signs are accepted here, but negative values and zero are rejected by the next
                // check.
                factor = Integer.parseInt(factorText);
            } catch (NumberFormatException exception) {
                LOGGER.warn(
                        "Ignoring atlas downscaling entry \"{}\": \"{}\" is not a whole-number factor",
                        entry,
                        factorText);
                continue;
            }
            if (factor < 1) {
                LOGGER.warn(
                        "Ignoring atlas downscaling entry \"{}\": the factor must be at least 1",
                        entry);
                continue;
            }
            Pattern pattern;
            try {
                pattern = Pattern.compile(regex);
            } catch (PatternSyntaxException exception) {
                LOGGER.warn(
                        "Ignoring atlas downscaling entry \"{}\": invalid regex: {}",
                        entry,
                        exception.getDescription());
                continue;
            }
            // The label is normalised, so " a:b.* = 02" is logged as "a:b.*=2".
            parsed.add(new Rule(pattern, factor, regex + "=" + factor));
        }
        if (!parsed.isEmpty()) {
            LOGGER.info("Atlas downscaling is using {} rule(s)", parsed.size());
        }
        // The list is immutable because its identity is what MatchState compares to detect a
        // reload.
        return List.copyOf(parsed);
    }

    /**
     * Factor 3 gives 8, and factor 50 is clamped to a shift of 40.
     */
    private static long divisor(int factor) {
        return 1L << (int) Math.min(factor, MAX_DIVISOR_SHIFT);
    }

    /**
     * The source may hold several frames in a grid. For example, a 16x64 image with 16x16 frames
     * gives 1 column and 4 rows, and an 8x8 target frame yields an 8x32 image.
     */
    private static NativeImage downscale(
            NativeImage source,
            FrameSize sourceFrame,
            FrameSize targetFrame) {
        // The pixel loop reads four bytes per texel, so other formats are refused, and create()
        // then keeps the original.
        if (source.m_85102_() != NativeImage.Format.RGBA) {
            throw new IllegalStateException("Unsupported atlas sprite format " + source.m_85102_());
        }

        int columns = source.m_84982_() / sourceFrame.f_244129_();
        int rows = source.m_85084_() / sourceFrame.f_244503_();
        // columns × rows target frames tile this image exactly, so downscaleFrame writes every
        // texel.
        NativeImage target = new NativeImage(
                targetFrame.f_244129_() * columns,
                targetFrame.f_244503_() * rows,
                false);
        try {
            // Raw native addresses are taken through the mixin accessor and read and written
            // directly with MemoryUtil.
            long sourcePixels = pixels(source);
            long targetPixels = pixels(target);
            int sourceWidth = source.m_84982_();
            int targetWidth = target.m_84982_();
            // All frames have the same size, so one pair of boundary tables serves every frame.
            int[] horizontal = boundaries(sourceFrame.f_244129_(), targetFrame.f_244129_());
            int[] vertical = boundaries(sourceFrame.f_244503_(), targetFrame.f_244503_());
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    downscaleFrame(
                            sourcePixels,
                            sourceWidth,
                            column * sourceFrame.f_244129_(),
                            row * sourceFrame.f_244503_(),
                            targetPixels,
                            targetWidth,
                            column * targetFrame.f_244129_(),
                            row * targetFrame.f_244503_(),
                            targetFrame.f_244129_(),
                            targetFrame.f_244503_(),
                            horizontal,
                            vertical);
                }
            }
            return target;
        } catch (RuntimeException | Error exception) {
            // Only the new image is released on failure; the source belongs to the caller.
            target.close();
            throw exception;
        }
    }

    private static long pixels(NativeImage image) {
        return ((AtlasDownscalingNativeImageAccessor) (Object) image).mysticmonstrosityfixes$pixels();
    }

    /**
     * bounds[i] is the exclusive end of the source span for target texel i-1,
     * floor(i*source/target). Source 10 and target 4 give 0,2,5,7,10, which are spans of 2,3,2,3.
     * Each end is forced above the previous one so that no span is empty, and the last end equals
     * sourceLength.
     */
    private static int[] boundaries(int sourceLength, int targetLength) {
        int[] bounds = new int[targetLength + 1];
        int previous = 0;
        for (int i = 1; i <= targetLength; i++) {
            // The long product avoids int overflow for large lengths.
            int end = (int) ((long) i * sourceLength / targetLength);
            if (end <= previous) {
                end = previous + 1;
            }
            bounds[i] = end;
            previous = end;
        }
        return bounds;
    }

    /**
     * Requires the same unpremultiplied RGBA format as Minecraft's stitcher. Each target
     * texel accumulates every source texel assigned to it and rounds only the final result.
     */
    private static void downscaleFrame(
            long sourcePixels,
            int sourceWidth,
            int sourceX,
            int sourceY,
            long targetPixels,
            int targetWidth,
            int targetX,
            int targetY,
            int targetFrameWidth,
            int targetFrameHeight,
            int[] horizontal,
            int[] vertical) {
        // The stride is in bytes, four per RGBA texel, across the full source image width and not
        // the frame width.
        long sourceRowStride = sourceWidth * 4L;
        for (int y = 0; y < targetFrameHeight; y++) {
            int startY = vertical[y];
            int endY = vertical[y + 1];
            long targetAddress = targetPixels + ((long) (targetY + y) * targetWidth + targetX) * 4L;
            for (int x = 0; x < targetFrameWidth; x++) {
                int startX = horizontal[x];
                int endX = horizontal[x + 1];
                long alpha = 0;
                long blue = 0;
                long green = 0;
                long red = 0;
                // This is the address of the top-left texel of this target texel's source block
                // inside the current frame.
                long sourceRow = sourcePixels + ((long) (sourceY + startY) * sourceWidth + sourceX) * 4L + startX * 4L;
                for (int sampleY = startY; sampleY < endY; sampleY++) {
                    long address = sourceRow;
                    for (int sampleX = startX; sampleX < endX; sampleX++) {
                        int pixel = MemoryUtil.memGetInt(address);
                        address += 4L;
                        // The int is unpacked with alpha in the top byte, then blue, green and red
                        // down to the low byte; the write below packs it the same way.
                        int a = pixel >>> 24;
                        alpha += a;
                        // Colours are summed weighted by alpha so that transparent texels add no
                        // colour. An opaque red texel beside a fully transparent black one gives
                        // red 255 at alpha 128, not a darker red.
                        blue += ((pixel >> 16) & 255) * (long) a;
                        green += ((pixel >> 8) & 255) * (long) a;
                        red += (pixel & 255) * (long) a;
                    }
                    sourceRow += sourceRowStride;
                }

                // This is never zero because boundary spans are never empty.
                long samples = (long) (endX - startX) * (endY - startY);
                // Adding half the divisor before dividing rounds to nearest, for example (255 + 1)
                // / 2 = 128.
                int a = (int) ((alpha + samples / 2) / samples);
                // A fully transparent block has no colour weight, so it becomes transparent black
                // instead of dividing by zero.
                int b = alpha == 0 ? 0 : (int) ((blue + alpha / 2) / alpha);
                int g = alpha == 0 ? 0 : (int) ((green + alpha / 2) / alpha);
                int r = alpha == 0 ? 0 : (int) ((red + alpha / 2) / alpha);
                MemoryUtil.memPutInt(targetAddress, (a << 24) | (b << 16) | (g << 8) | r);
                targetAddress += 4L;
            }
        }
    }

    /**
     * Each matcher is bound once to this state's SpriteId, so per-sprite work is rewriting the id
     * and resetting the matchers.
     */
    private static final class MatchState {
        private final SpriteId spriteId = new SpriteId();
        private List<Rule> rules = List.of();
        private Matcher[] matchers = new Matcher[0];

        private void update(List<Rule> current, ResourceLocation name) {
            this.spriteId.update(name);
            // The comparison is by identity: matchers are rebuilt only when rules() returns a
            // different list instance.
            if (rules != current) {
                Matcher[] updated = new Matcher[current.size()];
                for (int i = 0; i < updated.length; i++) {
                    updated[i] = current.get(i).pattern().matcher(spriteId);
                }
                matchers = updated;
                rules = current;
            }
        }
    }

    /** Formats {@code namespace:location} in place, avoiding a new ID string per sprite. */
    private static final class SpriteId implements CharSequence {
        private String namespace = "";
        private String path = "";
        /**
         * Index of the ':' in the virtual string, equal to the namespace length.
         */
        private int colon;

        private void update(ResourceLocation name) {
            namespace = name.m_135827_();
            path = name.m_135815_();
            colon = namespace.length();
        }

        @Override
        public int length() {
            return colon + 1 + path.length();
        }

        @Override
        public char charAt(int index) {
            if (index < colon) {
                return namespace.charAt(index);
            }
            if (index == colon) {
                return ':';
            }
            return path.charAt(index - colon - 1);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return toString().subSequence(start, end);
        }

        @Override
        public String toString() {
            return namespace + ':' + path;
        }
    }

    /**
     * The label is the normalised entry text that is written to the downscaled-sprite log.
     */
    private record Rule(Pattern pattern, int factor, String label) {
    }
}
