// Stand-in for the Forge mod loader's part in mod discovery: class path roots and their mods.toml ids.
package standin.loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

public final class ModFiles {
    /** The class path root (jar or directory) that holds each copy of a resource. */
    public static Map<Path, URL> roots(String resource) {
        Map<Path, URL> roots = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources(resource))) {
                String s = url.toString();
                String root = s.startsWith("jar:") ? s.substring(4, s.indexOf("!/")) : s.substring(0, s.length() - resource.length());
                roots.put(Path.of(URI.create(root)), url);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return roots;
    }

    /** Each root holding a META-INF/mods.toml, with the mod ids it lists. */
    public static Map<Path, List<String>> find() {
        Map<Path, List<String>> mods = new LinkedHashMap<>();
        roots("META-INF/mods.toml").forEach((root, url) -> {
            try (InputStream in = url.openStream()) {
                CommentedConfig toml = new TomlParser().parse(in);
                List<String> ids = new ArrayList<>();
                for (Config mod : toml.<List<Config>>getOrElse("mods", List.of())) {
                    ids.add(mod.get("modId"));
                }
                mods.put(root, ids);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return mods;
    }
}
