// Stand-in for The Graveyard's animation preview: only the members the mod reads.
package com.lion.graveyard.entities.animation;

import net.minecraft.client.multiplayer.ClientLevel;

public class AnimationPreviewClient {
    public static ClientLevel lastWorld;
}
