// Stand-in for Faktocraft's cover quad cache: only the members the mod calls.
package com.faktocraft.client.model;

import java.util.HashMap;
import java.util.Map;

public class CoverQuads {
    private static final Map<Object, Object> CACHE = new HashMap<>();

    public static void clear() {
        CACHE.clear();
    }
}
