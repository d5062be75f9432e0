// Stand-in for Minecraft's Stitcher: places entries, largest first, in rows on a sheet of at most
// maxWidth x maxHeight (each side rounded up to the mip alignment). An entry that fits nowhere stops
// the stitch with a StitcherException; the entries placed before it keep their places.
package net.minecraft.client.renderer.texture;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public class Stitcher<T extends Stitcher.Entry> {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final List<Holder<T>> texturesToBeStitched = new ArrayList<>();
    private final List<Placed<T>> placed = new ArrayList<>();
    private final int mipLevel;
    private final int maxWidth;
    private final int maxHeight;

    public Stitcher(int maxWidth, int maxHeight, int mipLevel) {
        this.mipLevel = mipLevel;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    /** registerSprite */
    public void m_246099_(T entry) {
        texturesToBeStitched.add(new Holder<>(entry, align(entry.m_246492_()), align(entry.m_245330_())));
    }

    public void stitch() {
        List<Holder<T>> holders = new ArrayList<>(texturesToBeStitched);
        holders.sort(Comparator.<Holder<T>>comparingInt(holder -> -holder.height)
                .thenComparingInt(holder -> -holder.width)
                .thenComparing(holder -> holder.entry.m_246162_()));
        // Rows fill a fixed maxWidth here; Minecraft grows a power-of-two sheet and fits entries
        // into free regions, so positions differ.
        int rowX = 0;
        int rowY = 0;
        int rowHeight = 0;
        for (Holder<T> holder : holders) {
            if (rowX + holder.width > maxWidth) {
                rowY += rowHeight;
                rowX = 0;
                rowHeight = 0;
            }
            if (holder.width > maxWidth || rowY + holder.height > maxHeight) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Unable to fit {} ({}x{}) into the {}x{} atlas", holder.entry.m_246162_(),
                            holder.width, holder.height, maxWidth, maxHeight);
                }
                throw new StitcherException(holder.entry, holders.stream().map(h -> (Entry) h.entry).toList());
            }
            placed.add(new Placed<>(holder.entry, rowX, rowY));
            rowX += holder.width;
            rowHeight = Math.max(rowHeight, holder.height);
        }
    }

    /** stitch */
    public void m_118193_() {
        stitch();
    }

    /** gatherSprites: each placed entry with its position. */
    public void m_118180_(SpriteLoader<T> loader) {
        for (Placed<T> entry : placed) {
            loader.load(entry.entry, entry.x, entry.y);
        }
    }

    private int align(int size) {
        int step = 1 << mipLevel;
        return (size + step - 1) / step * step;
    }

    private record Holder<T>(T entry, int width, int height) {
    }

    private record Placed<T>(T entry, int x, int y) {
    }

    public interface Entry {
        /** width */
        int m_246492_();

        /** height */
        int m_245330_();

        /** name */
        ResourceLocation m_246162_();
    }

    public interface SpriteLoader<T extends Entry> {
        void load(T entry, int x, int y);
    }
}
