// Stand-in recorder for LWJGL's GL20 at run time (the loader stand-in points GL20 calls here; there is no
// GL context): only the methods the code calls.
package standin.gl;


import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class GL20 {
    /** Each shader's source as GL got it. */
    public static final Map<Integer, String> SHADER_SOURCES = new ConcurrentHashMap<>();
    /** Uniform locations by program and name, handed out on first ask. */
    private static final Map<String, Integer> UNIFORMS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public static int glCreateShader(int type) {
        return NEXT_ID.getAndIncrement();
    }

    public static void glShaderSource(int shader, CharSequence source) {
        GlCalls.record("glShaderSource", shader);
        SHADER_SOURCES.put(shader, source.toString());
    }

    public static void glCompileShader(int shader) {
        GlCalls.record("glCompileShader", shader);
    }

    public static int glCreateProgram() {
        return NEXT_ID.getAndIncrement();
    }

    public static void glDeleteProgram(int program) {
        GlCalls.record("glDeleteProgram", program);
    }

    public static void glUseProgram(int program) {
        GlCalls.record("glUseProgram", program);
        GlCalls.program = program;
    }

    public static int glGetUniformLocation(int program, CharSequence name) {
        // Every name gets a location, counted from 0 across all programs; GL gives -1 for a name
        // that is no active uniform.
        return UNIFORMS.computeIfAbsent(program + ":" + name, key -> UNIFORMS.size());
    }

    public static void glUniform1i(int location, int value) {
        GlCalls.record("glUniform1i", location, value);
    }

    /** Records the value times 1000. */
    public static void glUniform1f(int location, float value) {
        GlCalls.record("glUniform1f", location, Math.round(value * 1000));
    }
}
