// Stand-in for Forge's EntityAttributeCreationEvent, posted on the mod bus when attributes are built.
package net.minecraftforge.event.entity;

import net.minecraftforge.eventbus.api.Event;

public class EntityAttributeCreationEvent extends Event {
}
