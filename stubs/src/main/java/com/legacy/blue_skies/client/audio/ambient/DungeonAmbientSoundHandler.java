// Stand-in for Blue Skies' dungeon ambience handler: only the members the mod reads.
package com.legacy.blue_skies.client.audio.ambient;

import net.minecraft.client.player.LocalPlayer;

public class DungeonAmbientSoundHandler {
    public LocalPlayer player;

    public DungeonAmbientSoundHandler(LocalPlayer player) {
        this.player = player;
    }
}
