// Stand-in for Forge's RegistryObject: holds a registered value.
package net.minecraftforge.registries;

import java.util.function.Supplier;

public final class RegistryObject<T> implements Supplier<T> {
    private final T value;

    private RegistryObject(T value) {
        this.value = value;
    }

    /**
     * Wraps the value; Forge's of looks one up by name.
     */
    public static <T> RegistryObject<T> of(T value) {
        return new RegistryObject<>(value);
    }

    @Override
    public T get() {
        return value;
    }
}
