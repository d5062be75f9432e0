// Stand-in for Weather Refind's weather engine: only the members the mod reads.
package dev.norevy.weatherrefind;

import net.minecraft.client.multiplayer.ClientLevel;

public class WeatherEngine {
    public static ClientLevel lastLevel;
}
