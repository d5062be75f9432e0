// Part of the loader stand-in: the GL calls made through the recording GL classes of this package.
package standin.gl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GlCalls {
    /** Each call as its name and int arguments, e.g. "glTexParameteri 3553 33085 4". */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    /** The little GL state the code queries: target -> texture bound on the active unit, program, framebuffer. */
    private static final Map<Integer, Integer> BINDINGS = new HashMap<>();
    private static int activeTexture = 33984;
    static int program;
    static int framebuffer;

    static synchronized void bind(int target, int texture) {
        BINDINGS.put(activeTexture * 65536 + target, texture);
    }

    static synchronized void activeTexture(int unit) {
        activeTexture = unit;
    }

    static synchronized int get(int name) {
        return switch (name) {
            case 32873 -> BINDINGS.getOrDefault(activeTexture * 65536 + 3553, 0);
            case 34016 -> activeTexture;
            case 35725 -> program;
            case 36006 -> framebuffer;
            default -> 0;
        };
    }

    static void record(String name, int... args) {
        StringBuilder call = new StringBuilder(name);
        for (int arg : args) {
            call.append(' ').append(arg);
        }
        CALLS.add(call.toString());
    }
}
