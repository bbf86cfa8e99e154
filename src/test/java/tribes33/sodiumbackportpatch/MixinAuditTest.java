/*
 * Confirms that each mixin listed in the mod's mixin config applies. For every listed name it
 * reads the @Mixin targets from the class file and loads each target so the Mixin transformer
 * processes it. It then gathers the names Mixin reports for that mixin's class. The listed and
 * gathered sets must match, and the list must hold 23 names.
 */
package tribes33.sodiumbackportpatch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

class MixinAuditTest {
    @Test
    void everyListedMixinAppliesToItsTarget() throws Exception {
        // A sorted set makes the comparison independent of order and collapses duplicate names.
        Set<String> listed = new TreeSet<>();
        try (Reader reader = new InputStreamReader(getClass().getResourceAsStream("/sodiumbackportpatch.mixins.json"), StandardCharsets.UTF_8)) {
            for (JsonElement name : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("mixins")) {
                listed.add(name.getAsString());
            }
        }
        Set<String> applied = new TreeSet<>();
        for (String mixin : listed) {
            for (String target : targets(mixin)) {
                // Loading a target runs the agent's transformer; a mixin that cannot apply stops the JVM.
                Class.forName(target.replace('/', '.'), false, getClass().getClassLoader());
            }
            for (IMixinInfo info : Mixins.getMixinsForClass("tribes33.sodiumbackportpatch.mixin." + mixin)) {
                applied.add(info.getName());
            }
        }
        // Pinning the count makes any added or removed config entry fail here until the test is
        // updated.
        assertEquals(23, listed.size());
        assertEquals(listed, applied);
    }

    /**
     * The @Mixin annotation's classes and class names, read from the mixin's bytecode so the mixin
     * class itself is never loaded.
     */
    private static Set<String> targets(String mixin) throws Exception {
        // SKIP_CODE leaves out method bodies, since only the class's annotations are read.
        ClassNode node = new ClassNode();
        try (InputStream in = MixinAuditTest.class.getResourceAsStream("/tribes33/sodiumbackportpatch/mixin/" + mixin + ".class")) {
            new ClassReader(in.readAllBytes()).accept(node, ClassReader.SKIP_CODE);
        }
        Set<String> targets = new TreeSet<>();
        // @Mixin is kept in the class file but not at run time, so ASM lists it among the
        // invisible annotations.
        for (AnnotationNode annotation : node.invisibleAnnotations) {
            // ASM stores an annotation's values as alternating name and value entries, so i steps
            // over the names and i + 1 is the value.
            for (int i = 0; i < annotation.values.size(); i += 2) {
                // Array values arrive as lists, with class literals as ASM Type objects and string
                // targets as String; values that are not lists are skipped.
                if (annotation.values.get(i + 1) instanceof List<?> values) {
                    for (Object value : values) {
                        // Both forms become internal names with slashes, which the caller turns
                        // into dots.
                        targets.add(value instanceof Type type ? type.getInternalName() : (String) value);
                    }
                }
            }
        }
        return targets;
    }
}
