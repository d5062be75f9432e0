// Stand-in for Forge's client setup event, posted on the MOD bus by the loader stand-in on the client.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {
}
