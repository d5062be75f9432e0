// Stand-in for Forge's MinecraftForge: only the members the mod calls.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The Forge bus: game events. */
    public static final IEventBus EVENT_BUS = new EventBus();
}
