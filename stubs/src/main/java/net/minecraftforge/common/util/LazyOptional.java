// Stand-in for Forge's LazyOptional: the mod only checks field types against it.
package net.minecraftforge.common.util;

public class LazyOptional<T> {
    private LazyOptional() {
    }
}
