// Stand-in for Minecraft's chat Component: only the members the mod calls.
package net.minecraft.network.chat;

public interface Component {
}
