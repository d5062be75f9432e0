// Stand-in for Minecraft's FrameSize record (width, height under their SRG names).
package net.minecraft.client.resources.metadata.animation;

public record FrameSize(int f_244129_, int f_244503_) {
}
