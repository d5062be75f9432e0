// Stand-in for Minecraft's AnimationMetadataSection: only the frame size part.
package net.minecraft.client.resources.metadata.animation;

public class AnimationMetadataSection {
    public static final AnimationMetadataSection EMPTY = new AnimationMetadataSection(-1, -1);

    private final int frameWidth;
    private final int frameHeight;

    public AnimationMetadataSection(int frameWidth, int frameHeight) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    /** Frames are square by default, sized by the image's shorter side. */
    public FrameSize calculateFrameSize(int width, int height) {
        if (frameWidth != -1) {
            return new FrameSize(frameWidth, frameHeight != -1 ? frameHeight : height);
        }
        if (frameHeight != -1) {
            return new FrameSize(width, frameHeight);
        }
        int side = Math.min(width, height);
        return new FrameSize(side, side);
    }
}
