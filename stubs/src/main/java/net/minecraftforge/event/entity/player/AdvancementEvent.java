// Stand-in for Forge's AdvancementEvent: the player who earned an advancement.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

/**
 * Unlike Forge's, carries no advancement, only the player.
 */
public class AdvancementEvent extends Event {
    private final Player player;

    public AdvancementEvent(Player player) {
        this.player = player;
    }

    public Player getEntity() {
        return player;
    }

    public static class AdvancementEarnEvent extends AdvancementEvent {
        public AdvancementEarnEvent(Player player) {
            super(player);
        }
    }
}
