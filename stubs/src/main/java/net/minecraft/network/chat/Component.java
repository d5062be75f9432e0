// Stand-in for Minecraft's chat Component: only the members the mod calls.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    /** getContents */
    ComponentContents m_214077_();

    /** getSiblings */
    List<Component> m_7360_();

    /** getStyle */
    Style m_7383_();

    /** copy: same contents, style and siblings */
    MutableComponent m_6881_();

    /** translatable */
    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.m_237204_(new TranslatableContents(key, null, args));
    }
}
