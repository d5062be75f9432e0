// Stand-in for Colorful Lighting's BlockEntityNbtCache: only the type the mod names.
package me.erykczy.colorfullighting.common;

public class BlockEntityNbtCache {
}
