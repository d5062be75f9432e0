// Stand-in for AE2's IActionSource: only the members the mod calls.
package appeng.api.networking.security;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;

public interface IActionSource {
    Optional<Player> player();

    Optional<IActionHost> machine();

    static IActionSource ofPlayer(Player player) {
        return source(Optional.of(player), Optional.empty());
    }

    static IActionSource ofMachine(IActionHost host) {
        return source(Optional.empty(), Optional.of(host));
    }

    private static IActionSource source(Optional<Player> player, Optional<IActionHost> machine) {
        return new IActionSource() {
            @Override
            public Optional<Player> player() {
                return player;
            }

            @Override
            public Optional<IActionHost> machine() {
                return machine;
            }
        };
    }
}
