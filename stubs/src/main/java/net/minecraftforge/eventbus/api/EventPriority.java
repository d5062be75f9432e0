// Stand-in for Forge's event bus: only the members the mod calls.
package net.minecraftforge.eventbus.api;

/** Handlers run from HIGHEST to LOWEST. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
