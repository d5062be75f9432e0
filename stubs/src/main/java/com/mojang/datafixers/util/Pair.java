// Stand-in for DataFixerUpper's Pair: only the members the mod calls.
package com.mojang.datafixers.util;

public final class Pair<F, S> {
    private final S second;

    /**
     * The first value is dropped here, while DataFixerUpper's Pair keeps it and returns it from
     * getFirst.
     */
    private Pair(F first, S second) {
        this.second = second;
    }

    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }

    public S getSecond() {
        return second;
    }
}
