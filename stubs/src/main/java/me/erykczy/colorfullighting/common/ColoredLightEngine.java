// Stand-in for Colorful Lighting's ColoredLightEngine: only the type the mod names.
package me.erykczy.colorfullighting.common;

public class ColoredLightEngine {
}
