// Part of the loader stand-in: the GL calls made through the recording GL classes of this package.
package standin.gl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GlCalls {
    /** Each call as its name and int arguments, e.g. "glTexParameteri 3553 33085 4". */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    private GlCalls() {
    }

    static void record(String name, int... args) {
        StringBuilder call = new StringBuilder(name);
        for (int arg : args) {
            call.append(' ').append(arg);
        }
        CALLS.add(call.toString());
    }
}
