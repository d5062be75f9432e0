// Stand-in for AllTheImbaium's SupplyEvents: an earned advancement raises the player's supply maximum.
package cn.sd.jrz.alltheimbaium.setup;

import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class SupplyEvents {
    @SubscribeEvent
    public static void onAdvancementEarned(AdvancementEvent.AdvancementEarnEvent event) {
        SupplyData.points(event.getEntity())[0] += 10;
    }
}
