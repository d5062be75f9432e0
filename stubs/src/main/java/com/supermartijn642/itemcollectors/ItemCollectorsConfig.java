// Stand-in for Item Collectors' config: only the members the mod names.
package com.supermartijn642.itemcollectors;

import java.util.function.Supplier;

public class ItemCollectorsConfig {
    public static Supplier<Integer> basicCollectorMaxRange = () -> 5;
    public static Supplier<Integer> advancedCollectorMaxRange = () -> 8;
}
