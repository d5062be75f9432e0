// Stand-in for the Forge mod loader's start: run under the agent (which has booted Mixin and loaded
// the mod), it loads each target class of the mod's mixin configs, so Mixin applies to them, then
// prints which of the mod's mixins were applied, which were skipped, and the config file read.
package standin.loader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.transformer.Config;

import net.minecraftforge.fml.loading.FMLPaths;

public final class Main {
    public static void main(String[] args) throws Exception {
        for (Config config : LoaderAgent.MOD_CONFIGS) {
            IMixinConfig mixins = config.getConfig();
            Set<String> declared = new TreeSet<>(), applied = new TreeSet<>();
            try (InputStream in = Main.class.getClassLoader().getResourceAsStream(config.getName())) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (String side : List.of("mixins", "client", "server")) {
                    if (json.has(side)) json.getAsJsonArray(side).forEach(name -> declared.add(mixins.getMixinPackage() + name.getAsString()));
                }
            }
            if (mixins.getPlugin() != null && mixins.getPlugin().getMixins() != null) {
                mixins.getPlugin().getMixins().forEach(name -> declared.add(mixins.getMixinPackage() + name));
            }
            List<String> failed = new ArrayList<>();
            for (String target : new TreeSet<>(mixins.getTargets())) {
                try {
                    Class.forName(target, false, Main.class.getClassLoader());
                } catch (Throwable t) {
                    failed.add(target + " (" + t + ")");
                }
            }
            // Mixin 0.8.5 records an applied mixin on the mixin's own ClassInfo, not on its target's.
            declared.stream().filter(name -> !Mixins.getMixinsForClass(name).isEmpty()).forEach(applied::add);
            System.out.println(config.getName() + ": " + applied.size() + " of " + declared.size() + " mixins applied");
            applied.forEach(name -> System.out.println("  applied " + name));
            declared.stream().filter(name -> !applied.contains(name)).forEach(name -> System.out.println("  skipped " + name));
            failed.forEach(target -> System.out.println("  target failed to load: " + target));
        }
        System.out.println("Config: " + FMLPaths.CONFIGDIR.get().resolve("mysticmonstrosityfixes-common.toml"));
    }
}
