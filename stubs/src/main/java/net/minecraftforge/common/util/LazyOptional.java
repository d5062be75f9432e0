// Stand-in for Forge's LazyOptional: a capability value made on first use.
package net.minecraftforge.common.util;

import java.util.function.Supplier;

public final class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final Supplier<? extends T> supplier;
    private T resolved;

    private LazyOptional(Supplier<? extends T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(Supplier<? extends T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    public boolean isPresent() {
        return supplier != null;
    }

    public T orElse(T other) {
        if (!isPresent()) {
            return other;
        }
        // A null from the supplier is returned here, and the supplier is called again next time,
        // where Forge's throws IllegalStateException.
        if (resolved == null) {
            resolved = supplier.get();
        }
        return resolved;
    }
}
