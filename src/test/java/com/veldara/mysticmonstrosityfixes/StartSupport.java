/*
 * Runs the mod in a separate JVM under the loader and returns the child's combined output. The
 * child's class path is the test's own, with the stubs jar entry replaced by the given jar, which
 * is also the java agent. trimmedStubsJar produces such replacement jars by dropping entries or
 * stripping named members with ASM, so tests can model installs that lack a class or a member.
 */
package com.veldara.mysticmonstrosityfixes;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

import standin.loader.LoaderAgent;

/** Starts the mod in a fresh JVM under the loader stand-in, as the README's start does. */
public final class StartSupport {
    private StartSupport() {}

    public static Path stubsJar() throws Exception {
        // This is the location of the jar or directory holding LoaderAgent, which the child's
        // class path and agent are built around.
        return Path.of(LoaderAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /** Runs standin.loader.Main in gameDir with the given stubs jar as agent and stand-ins; returns its output. */
    static String start(Path gameDir, Path stubs) throws Exception {
        return start(gameDir, stubs, "standin.loader.Main");
    }

    /** Runs mainClass in gameDir under the loader stand-in; returns its output once it has exited cleanly. */
    public static String start(Path gameDir, Path stubs, String mainClass) throws Exception {
        String original = stubsJar().toString();
        List<String> classPath = new ArrayList<>();
        // Only the entry equal to the stubs location is swapped for the given jar; every other
        // entry and its order is kept.
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            classPath.add(entry.equals(original) ? stubs.toString() : entry);
        }
        // The child uses the same java installation as the test JVM.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + stubs, "-cp", String.join(java.io.File.pathSeparator, classPath), mainClass)
                .directory(gameDir.toFile()).redirectErrorStream(true).start();
        // The output is read to its end before waiting, so a full pipe cannot stall the child;
        // stderr is merged into it.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A child still running after 60 seconds, or one exiting non-zero, fails the test with its
        // full output as the message.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0, output);
        return output;
    }

    /**
     * A copy of the stubs jar as an older or smaller install would have it: entries under
     * droppedPrefix left out, and the members named strippedMember removed from strippedClass.
     */
    public static Path trimmedStubsJar(Path out, String droppedPrefix, String strippedClass, String strippedMember) throws Exception {
        try (ZipFile in = new ZipFile(stubsJar().toFile()); OutputStream file = Files.newOutputStream(out);
                ZipOutputStream zip = new ZipOutputStream(file)) {
            for (ZipEntry entry : java.util.Collections.list(in.entries())) {
                // Entries whose names start with droppedPrefix are left out of the copy.
                if (entry.getName().startsWith(droppedPrefix)) continue;
                byte[] bytes;
                try (InputStream stream = in.getInputStream(entry)) {
                    bytes = stream.readAllBytes();
                }
                // The class entry name comes from the binary name, for example a.b.C becomes
                // a/b/C.class.
                if (entry.getName().equals(strippedClass.replace('.', '/') + ".class")) {
                    ClassNode node = new ClassNode();
                    new ClassReader(bytes).accept(node, 0);
                    // Every field and every method with that name is removed, whatever its
                    // descriptor.
                    node.fields.removeIf(field -> field.name.equals(strippedMember));
                    node.methods.removeIf(method -> method.name.equals(strippedMember));
                    // With flags 0, frames and max values are copied as the reader gave them; only
                    // whole members are removed, so the remaining code is unchanged.
                    ClassWriter writer = new ClassWriter(0);
                    node.accept(writer);
                    bytes = writer.toByteArray();
                }
                // A fresh entry carrying only the name lets the size, CRC and compressed size be
                // computed for the bytes actually written, which may differ from the original
                // after stripping.
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(bytes);
                zip.closeEntry();
            }
        } catch (IOException e) {
            // Any I/O failure while copying becomes an unchecked exception with this message.
            throw new IllegalStateException("Could not copy the stubs jar", e);
        }
        return out;
    }
}
