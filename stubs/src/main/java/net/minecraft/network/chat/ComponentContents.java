// Stand-in for Minecraft's ComponentContents: a marker for a component's own content.
package net.minecraft.network.chat;

/**
 * Declares nothing here, unlike Minecraft's, which has methods to visit the text.
 */
public interface ComponentContents {
}
