/*
 * Checks that SupplyData's getters read zero for any stored pair, and that no tick, addMax call or
 * earned advancement changes the stored {max, used} array.
 */
package com.veldara.mysticmonstrosityfixes.tweaks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.sd.jrz.alltheimbaium.setup.SupplyData;
import cn.sd.jrz.alltheimbaium.setup.SupplyEvents;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AdvancementEvent;

import org.junit.jupiter.api.Test;

class AllTheImbaiumSupplyTweakTest {
    @Test
    void supplyPointsNeverGrowAndReadZero() {
        Player player = new Player(null) {
        };
        int[] stored = SupplyData.points(player);
        // Writing 7 and 3 straight into the stored array means the zeros read below come from the
        // getters, not from empty storage.
        stored[0] = 7;
        stored[1] = 3;

        assertEquals(0, SupplyData.getMax(player));
        assertEquals(0, SupplyData.getUsed(player));
        assertEquals(0, SupplyData.getRemaining(player));

        SupplyData.tickSecond(player);
        SupplyData.addMax(player, 5);
        // The other mod registers its handlers on the Forge bus.
        MinecraftForge.EVENT_BUS.register(SupplyEvents.class);
        // An earned advancement is the third way max could grow; after all three, the array must
        // still hold exactly {7, 3}.
        MinecraftForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(player));

        assertArrayEquals(new int[] {7, 3}, SupplyData.points(player));
    }
}
