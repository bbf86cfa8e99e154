package net.fabricmc.loader.impl.launch;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.ProtectionDomain;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for Fabric Loader's launch: a java agent that boots the real Mixin library and applies
 * every mixin config that a fabric.mod.json on the class path lists, as classes load. Classes that
 * Mixin synthesises for a patched class (a mixin's nested classes) are handed to the class path
 * before the patched class can use them.
 */
public final class MixinAgent {
    /**
     * Packages whose classes no mixin may target: the JDK, Mixin, ASM, the libraries, this loader.
     */
    private static final String[] UNTRANSFORMED = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/", "com/google/",
        "it/unimi/", "org/lwjgl/", "org/joml/", "org/slf4j/", "org/junit/", "org/opentest4j/", "org/apiguardian/",
        "org/apache/maven/", "net/fabricmc/loader/"
    };

    private static final Set<String> SYNTHESISED = ConcurrentHashMap.newKeySet();

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws ReflectiveOperationException {
        System.setProperty("mixin.service", MixinAgentService.class.getName());
        MixinBootstrap.init();
        for (String config : FabricLoader.getInstance().getMixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        // The loader moves Mixin to its last phase before the game's classes load; the method is
        // not public.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = MixinAgentService.createTransformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || className == null || redefined != null || SYNTHESISED.contains(className)) {
                    return null;
                }
                for (String prefix : UNTRANSFORMED) {
                    if (className.startsWith(prefix)) {
                        return null;
                    }
                }
                String name = className.replace('/', '.');
                try {
                    byte[] transformed = transformer.transformClassBytes(name, name, bytes);
                    if (transformed != bytes) {
                        synthesise(instrumentation, transformer, transformed);
                    }
                    return transformed;
                } catch (Throwable t) {
                    // The JVM drops what a transformer throws and loads the class unpatched; the
                    // game stops instead, as it does when a mixin cannot apply.
                    System.err.println("Mixin could not transform " + name);
                    t.printStackTrace();
                    Runtime.getRuntime().halt(70);
                    return null;
                }
            }
        });
    }

    /**
     * Mixin answers for the classes it synthesised; those the patched class names are written to a
     * jar that joins the class path.
     */
    private static void synthesise(Instrumentation instrumentation, IMixinTransformer transformer, byte[] patched) throws IOException {
        ArrayDeque<byte[]> pending = new ArrayDeque<>();
        pending.add(patched);
        File jar = null;
        JarOutputStream out = null;
        try {
            while (!pending.isEmpty()) {
                for (String reference : references(pending.poll())) {
                    if (SYNTHESISED.contains(reference) || ClassLoader.getSystemResource(reference + ".class") != null) {
                        continue;
                    }
                    byte[] generated = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), reference.replace('/', '.'));
                    if (generated == null) {
                        continue;
                    }
                    SYNTHESISED.add(reference);
                    if (out == null) {
                        jar = File.createTempFile("mixin-synthetic", ".jar");
                        jar.deleteOnExit();
                        out = new JarOutputStream(Files.newOutputStream(jar.toPath()));
                    }
                    out.putNextEntry(new ZipEntry(reference + ".class"));
                    out.write(generated);
                    out.closeEntry();
                    pending.add(generated);
                }
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }
        if (jar != null) {
            instrumentation.appendToSystemClassLoaderSearch(new JarFile(jar));
        }
    }

    private static Set<String> references(byte[] bytes) {
        Set<String> names = new HashSet<>();
        new ClassReader(bytes).accept(new ClassRemapper(new ClassWriter(0), new Remapper() {
            @Override
            public String map(String internalName) {
                names.add(internalName);
                return internalName;
            }
        }), 0);
        return names;
    }

}
