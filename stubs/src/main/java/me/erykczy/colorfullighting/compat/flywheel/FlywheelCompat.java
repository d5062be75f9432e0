// Stand-in for Colorful Lighting's FlywheelCompat: only the type the mod names.
package me.erykczy.colorfullighting.compat.flywheel;

public class FlywheelCompat {
}
