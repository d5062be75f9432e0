// Stand-in for Minecraft's TranslatableContents: a translation key, its fallback and arguments.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    /** getKey */
    public String m_237508_() {
        return key;
    }

    /** getFallback */
    public String m_264577_() {
        return fallback;
    }

    /** getArgs */
    public Object[] m_237523_() {
        return args;
    }
}
