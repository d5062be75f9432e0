// Stand-in for Minecraft's CompoundTag: named values.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, Object> tags = new HashMap<>();

    /** putBoolean */
    public void m_128379_(String key, boolean value) {
        // Keeps the Boolean itself, where Minecraft stores a byte tag.
        tags.put(key, value);
    }

    /** contains */
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }
}
