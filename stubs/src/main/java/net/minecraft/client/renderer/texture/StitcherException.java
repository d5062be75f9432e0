// Stand-in for Minecraft's StitcherException: the entry that did not fit and all of the stitch's entries.
package net.minecraft.client.renderer.texture;

import java.util.Collection;

public class StitcherException extends RuntimeException {
    private final Collection<Stitcher.Entry> allSprites;

    public StitcherException(Stitcher.Entry entry, Collection<Stitcher.Entry> allSprites) {
        super(String.format(java.util.Locale.ROOT, "Unable to fit: %s - size: %dx%d - Maybe try a lower resolution resourcepack?",
                entry.m_246162_(), entry.m_246492_(), entry.m_245330_()));
        this.allSprites = allSprites;
    }

    /** getAllSprites */
    public Collection<Stitcher.Entry> m_118258_() {
        return allSprites;
    }
}
