// Stand-in for Minecraft's Style: carried unchanged from component to component.
package net.minecraft.network.chat;

public final class Style {
    /**
     * Holds no formatting, unlike Minecraft's Style with its color, bold, click and hover
     * settings.
     */
    public static final Style f_131099_ = new Style();
}
