// Stand-in for Embeddium's shader parser: replaces "#import <namespace:path>" lines with that file's
// parsed source and puts a #define for each constant after the #version line.
package me.jellysquid.mods.sodium.client.gl.shader;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class ShaderParser {
    public static String parseShader(String src, ShaderConstants constants) {
        List<String> lines = new ArrayList<>();
        for (String line : src.split("\n", -1)) {
            String trimmed = line.trim();
            if (trimmed.startsWith("#import")) {
                String name = trimmed.substring(trimmed.indexOf('<') + 1, trimmed.indexOf('>'));
                lines.add(parseShader(ShaderLoader.getShaderSource(new ResourceLocation(name)), new ShaderConstants(List.of())));
            } else {
                lines.add(line);
                if (trimmed.startsWith("#version")) {
                    for (String define : constants.defines()) {
                        lines.add("#define " + define);
                    }
                }
            }
        }
        return String.join("\n", lines);
    }
}
