// Stand-in for AE2WTLib's crafting terminal handler: only the members the mod reads.
package de.mari_023.ae2wtlib.wct;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CraftingTerminalHandler {
    /** One handler per player. */
    public static final Map<UUID, CraftingTerminalHandler> players = new HashMap<>();
}
