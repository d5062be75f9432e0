// Stand-in for Minecraft's Options: only the members the mod calls.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> guiScale = new OptionInstance<>("options.guiScale", 0);

    /** guiScale: 0 is auto. */
    public OptionInstance<Integer> m_231928_() {
        return guiScale;
    }
}
