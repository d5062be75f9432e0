/*
 * Resolves a class loader and reads classes through it as resources, so callers can test for a
 * class or inspect its structure with ASM without loading it. A loader passed to capture takes
 * priority; otherwise get falls back to the thread's context loader, then to this class's own
 * loader. readClass skips frames and debug data, and also skips method bodies unless code is true.
 */
package com.veldara.mysticmonstrosityfixes.ae2;

import java.io.IOException;
import java.io.InputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

public final class ModResourceLoader {
    /**
     * volatile so a loader captured on one thread is seen by readers on others; it stays null
     * until capture receives a non-null loader.
     */
    private static volatile ClassLoader loader;

    private ModResourceLoader() {
    }

    public static void capture(ClassLoader candidate) {
        if (candidate != null) {
            loader = candidate;
        }
    }

    public static ClassLoader get() {
        ClassLoader captured = loader;
        if (captured != null) {
            return captured;
        }
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : ModResourceLoader.class.getClassLoader();
    }

    public static boolean hasClass(String className) {
        ClassLoader current = get();
        // Converts a binary name to its resource path, e.g. "a.b.C" becomes "a/b/C.class".
        return current != null && current.getResource(className.replace('.', '/') + ".class") != null;
    }

    public static ClassNode readClass(String className, boolean code) {
        ClassLoader current = get();
        if (current == null) {
            return null;
        }
        try (InputStream stream = current.getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (stream == null) {
                return null;
            }
            ClassNode node = new ClassNode();
            int flags = ClassReader.SKIP_FRAMES | ClassReader.SKIP_DEBUG;
            if (!code) {
                flags |= ClassReader.SKIP_CODE;
            }
            new ClassReader(stream).accept(node, flags);
            return node;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }
}
