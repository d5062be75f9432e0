// Stand-in for the Forge mod loader's part at start: boots the real Mixin, applies mixins to classes
// as they load, then loads the mod as FML would (constructs @Mod, registers
// @Mod.EventBusSubscriber classes, posts the HUD overlay registration and setup events on the MOD
// bus).
package standin.loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Manifest;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class LoaderAgent {
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/asm/", "com/google/common/", "com/google/gson/", "org/slf4j/", "org/apache/logging/", "standin/loader/"};
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    private static final Pattern GENERATED_NAME = Pattern.compile(".*\\$[0-9a-f]{32}");
    private static final Set<String> GENERATED = ConcurrentHashMap.newKeySet();
    private static final Method DEFINE_CLASS;

    static {
        try {
            DEFINE_CLASS = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The mod's mixin configs (from the MixinConfigs manifest attribute), as Mixin holds them. */
    public static final List<Config> MOD_CONFIGS = new ArrayList<>();
    /** Class path roots whose manifest names MixinConfigs: the mod (target/classes or its jar). */
    private static final Set<Path> MOD_ROOTS = new LinkedHashSet<>();

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        Set<String> modConfigs = new LinkedHashSet<>();
        for (Map.Entry<Path, URL> root : ModFiles.roots("META-INF/MANIFEST.MF").entrySet()) {
            try (InputStream in = root.getValue().openStream()) {
                String names = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                if (names != null) {
                    MOD_ROOTS.add(root.getKey());
                    for (String name : names.split(",")) modConfigs.add(name.trim());
                }
            }
        }
        for (String name : modConfigs) {
            Mixins.addConfiguration(name);
        }
        MOD_CONFIGS.addAll(Mixins.getConfigs());
        // Other mods' stand-in mixin configs: one name a line in stubs/src/main/resources/standin-mixins.txt.
        try (InputStream in = LoaderAgent.class.getResourceAsStream("/standin-mixins.txt")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!line.isBlank() && !line.startsWith("#")) Mixins.addConfiguration(line.trim());
            }
        }
        // With no launch service to drive them, Mixin's INIT and DEFAULT phases are entered here
        // by reflection, before the transformer is made.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = ((StandInMixinService) MixinService.getService()).createTransformer();
        instrumentation.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
                Map.of("java.lang", Set.of(LoaderAgent.class.getModule())), Set.of(), Map.of());
        DEFINE_CLASS.setAccessible(true);
        // Classes are transformed by a JVM agent as the system class loader defines them, not by
        // ModLauncher's transforming class loader as under FML.
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (name == null || redefined != null) return null;
                for (String prefix : SKIPPED) if (name.startsWith(prefix)) return null;
                try {
                    String dotted = name.replace('/', '.');
                    byte[] transformed = recordGl(name, transformer.transformClassBytes(dotted, dotted, bytes));
                    defineGenerated(transformer, loader, domain, transformed);
                    return transformed;
                } catch (Throwable t) {
                    t.printStackTrace();
                    throw t;
                }
            }
        });
        loadMods();
    }

    /**
     * Mixin copies a mixin's inner classes for each target as "<target>$<inner>$<32 hex>" and makes them
     * when they are asked for, which no class loader here does: they are defined as soon as a class
     * naming them has been transformed.
     */
    private static void defineGenerated(IMixinTransformer transformer, ClassLoader loader, ProtectionDomain domain, byte[] bytes) {
        ClassReader reader = new ClassReader(bytes);
        char[] buffer = new char[reader.getMaxStringLength()];
        for (int item = 1; item < reader.getItemCount(); item++) {
            int offset = reader.getItem(item);
            if (offset <= 0 || reader.b[offset - 1] != 7) continue;
            String name = reader.readUTF8(offset, buffer);
            if (!GENERATED_NAME.matcher(name).matches() || !GENERATED.add(name)) continue;
            byte[] generated = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name.replace('/', '.'));
            try {
                if (generated != null) DEFINE_CLASS.invoke(loader, name.replace('/', '.'), generated, 0, generated.length, domain);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not define " + name, e);
            }
        }
    }

    /**
     * There is no GL context here: the classes' calls into LWJGL's GL classes go to the recording
     * stand-ins of the same name in standin.gl, where one exists (the code compiles against LWJGL's).
     */
    private static byte[] recordGl(String name, byte[] bytes) {
        if (name.startsWith("org/lwjgl/") || name.startsWith("standin/")
                || !new String(bytes, StandardCharsets.ISO_8859_1).contains("org/lwjgl/opengl/GL")) {
            return bytes;
        }
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(bytes).accept(new ClassRemapper(writer, new Remapper() {
            @Override
            public String map(String internalName) {
                String recorder = "standin/gl/" + internalName.substring(internalName.lastIndexOf('/') + 1);
                return internalName.startsWith("org/lwjgl/opengl/GL")
                        && LoaderAgent.class.getResource("/" + recorder + ".class") != null ? recorder : internalName;
            }
        }), 0);
        return writer.toByteArray();
    }

    /** As FML: finds @Mod and @Mod.EventBusSubscriber classes without loading them, then loads them. */
    private static void loadMods() throws Exception {
        Map<String, String> mods = new LinkedHashMap<>();
        List<ClassNode> subscribers = new ArrayList<>();
        for (Path root : MOD_ROOTS) {
            FileSystem jar = Files.isDirectory(root) ? null : FileSystems.newFileSystem(root);
            try (Stream<Path> files = Files.walk(jar == null ? root : jar.getPath("/"))) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    ClassNode node = new ClassNode();
                    new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                    for (AnnotationNode annotation : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
                        if (annotation.desc.equals(MOD)) mods.put(node.name.replace('/', '.'), (String) value(annotation, "value"));
                        if (annotation.desc.equals(SUBSCRIBER)) subscribers.add(node);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                if (jar != null) jar.close();
            }
        }
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        // Mods are built in the order the walk found them, not sorted by their declared
        // dependencies as FML sorts them.
        for (Map.Entry<String, String> mod : mods.entrySet()) {
            ModLoadingContext.get().setActiveModId(mod.getValue());
            Class.forName(mod.getKey(), true, loader).getDeclaredConstructor().newInstance();
        }
        for (ClassNode node : subscribers) {
            AnnotationNode annotation = node.visibleAnnotations.stream().filter(a -> a.desc.equals(SUBSCRIBER)).findFirst().orElseThrow();
            @SuppressWarnings("unchecked")
            List<String[]> dists = (List<String[]>) value(annotation, "value");
            // Only the dist and bus attributes are read: modid is ignored, so every subscriber in
            // the mod roots is registered, where FML keeps only those of the mod being loaded.
            if (dists != null && dists.stream().noneMatch(dist -> dist[1].equals(FMLEnvironment.dist.name()))) continue;
            String[] bus = (String[]) value(annotation, "bus");
            Class<?> subscriber = Class.forName(node.name.replace('/', '.'), true, loader);
            (bus != null && bus[1].equals("MOD") ? FMLJavaModLoadingContext.get().getModEventBus() : MinecraftForge.EVENT_BUS).register(subscriber);
        }
        if (FMLEnvironment.dist.isClient()) {
            GuiOverlayManager.init();
        }
        // Only these two setup events are posted, in turn on this thread; FML also fires
        // construction, registry, inter-mod and load-complete events and dispatches setup in
        // parallel.
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLCommonSetupEvent());
        if (FMLEnvironment.dist.isClient()) {
            FMLJavaModLoadingContext.get().getModEventBus().post(new FMLClientSetupEvent());
        }
    }

    private static Object value(AnnotationNode annotation, String key) {
        for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(key)) return annotation.values.get(i + 1);
        }
        return null;
    }
}
