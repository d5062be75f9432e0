package com.veldara.mysticmonstrosityfixes;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModStartTest {
    @Test
    void firstStartWritesEveryOptionWithItsComment(@TempDir Path game) throws Exception {
        String output = StartSupport.start(game, StartSupport.stubsJar());

        Path file = game.resolve("config").resolve(MysticMixinConfig.FILE_NAME);
        assertTrue(output.contains("Config: " + file), output);
        String toml = Files.readString(file);
        for (Map.Entry<String, Boolean> option : MysticMixinConfig.defaults().entrySet()) {
            String path = MysticMixinConfig.tomlPath(option.getKey());
            String name = path.substring(path.lastIndexOf('.') + 1);
            assertTrue(toml.contains(name + " = " + option.getValue()), name);
            assertTrue(toml.contains(MysticMixinConfig.comment(option.getKey())), name);
        }
    }
}
