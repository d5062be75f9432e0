// Stand-in for Colorful Lighting's LevelAccessor: only the type the mod names.
package me.erykczy.colorfullighting.common.accessors;

public class LevelAccessor {
}
