// Stand-in for Blue Skies' client events: only the members the mod reads.
package com.legacy.blue_skies.client.events;

import com.legacy.blue_skies.client.audio.ambient.DungeonAmbientSoundHandler;

public class SkiesClientEvents {
    public static DungeonAmbientSoundHandler dungeonAmbientSoundHandler;
}
