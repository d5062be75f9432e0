// Stand-in for AllTheImbaium's SupplyData: each player's supply points, {max, used}.
package cn.sd.jrz.alltheimbaium.setup;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.player.Player;

public final class SupplyData {
    private static final Map<Player, int[]> POINTS = new WeakHashMap<>();

    /** The stored {max, used} pair of a player. */
    public static synchronized int[] points(Player player) {
        return POINTS.computeIfAbsent(player, p -> new int[2]);
    }

    /** Called once a second per player: one more point. */
    public static void tickSecond(Player player) {
        points(player)[0]++;
    }

    public static void addMax(Player player, int amount) {
        points(player)[0] += amount;
    }

    public static int getMax(Player player) {
        return points(player)[0];
    }

    public static int getUsed(Player player) {
        return points(player)[1];
    }

    public static int getRemaining(Player player) {
        return getMax(player) - getUsed(player);
    }
}
