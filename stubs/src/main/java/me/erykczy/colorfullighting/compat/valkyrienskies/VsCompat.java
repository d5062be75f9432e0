// Stand-in for Colorful Lighting's VsCompat: only the type the mod names.
package me.erykczy.colorfullighting.compat.valkyrienskies;

public class VsCompat {
}
