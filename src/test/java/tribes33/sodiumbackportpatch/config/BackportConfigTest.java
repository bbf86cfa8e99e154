/*
 * Tests BackportConfig.load against files in the relative directory config: clamping and
 * normalising values, migrating the legacy file, keeping diagnostics on in a current file, and
 * setting aside an unreadable file. Every test starts and ends with an emptied directory, and each
 * one writes its input file, loads, then checks both the loaded fields and the JSON written back
 * to the current path.
 */
package tribes33.sodiumbackportpatch.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BackportConfigTest {
    private static final Path DIR = Path.of("config");
    private static final Path CURRENT = DIR.resolve("sodium-backport-patch.json");
    private static final Path LEGACY = DIR.resolve("sodium-renderer-backport.json");

    /**
     * Runs before and after each test and deletes every entry directly in the directory, so no
     * file leaks from one test into the next.
     */
    @BeforeEach
    @AfterEach
    void removeFiles() throws IOException {
        Files.createDirectories(DIR);
        try (Stream<Path> files = Files.list(DIR)) {
            for (Path file : files.toList()) {
                Files.delete(file);
            }
        }
    }

    @Test
    void clampsAndNormalisesValuesAndWritesThemBackWithDefaultsForMissingKeys() throws IOException {
        // Out of range values: 0 seconds comes back as 5, 99999 ms as 10000, and 0.5 as 1.25; the
        // mode with spaces and mixed case still maps to ZERO_FRAMES.
        write(CURRENT, "{\"configRevision\": 1, \"periodicDiagnosticsSeconds\": 0, \"zeroFrameWaitTimeoutMs\": 99999,"
                + " \"importantRebuildDeferMode\": \" ZERO_Frames \", \"translucencySplitMaxAmplification\": 0.5,"
                + " \"particleFastPath\": true, \"drawBatchCaching\": false}");

        BackportConfig config = BackportConfig.load();

        assertEquals(5, config.periodicDiagnosticsSeconds);
        assertEquals(10_000, config.zeroFrameWaitTimeoutMs);
        assertEquals(BackportConfig.DeferMode.ZERO_FRAMES, config.deferMode());
        assertEquals(1.25, config.translucencySplitMaxAmplification);
        // Set to true in the file, the particle fast path still loads as false.
        assertFalse(config.particleFastPath);
        assertFalse(config.drawBatchCaching);
        JsonObject written = read(CURRENT);
        assertEquals(5, written.get("periodicDiagnosticsSeconds").getAsInt());
        // The mode is written back trimmed and in lowercase.
        assertEquals("zero_frames", written.get("importantRebuildDeferMode").getAsString());
        // Keys missing from the file are written with their defaults.
        assertTrue(written.get("drawCommandCombining").getAsBoolean());
        assertEquals(384, written.get("translucencySplitMaxQuads").getAsInt());
    }

    @Test
    void migratesALegacyFileAndSwitchesOffItsDevelopmentDiagnostics() throws IOException {
        // Only the legacy file exists and it has no configRevision.
        write(LEGACY, "{\"drawBatchCaching\": false, \"diagnostics\": true, \"periodicDiagnostics\": true}");

        BackportConfig config = BackportConfig.load();

        assertFalse(config.drawBatchCaching);
        assertFalse(config.diagnostics);
        assertFalse(config.periodicDiagnostics);
        JsonObject written = read(CURRENT);
        // The settings go to the current path with revision 1, and the legacy file stays where it
        // was.
        assertEquals(1, written.get("configRevision").getAsInt());
        assertFalse(written.get("drawBatchCaching").getAsBoolean());
        assertTrue(Files.exists(LEGACY));
    }

    @Test
    void diagnosticsStayOnInACurrentFile() throws IOException {
        // The same diagnostics flags as the legacy test, but in a current file with revision 1,
        // where they are kept.
        write(CURRENT, "{\"configRevision\": 1, \"diagnostics\": true, \"periodicDiagnostics\": true}");

        assertTrue(BackportConfig.load().diagnostics);
    }

    @Test
    void keepsAnUnreadableFileAsideAndUsesTheDefaults() throws IOException {
        // Truncated JSON that cannot be parsed.
        write(CURRENT, "{\"drawBatchCaching\": fal");

        BackportConfig config = BackportConfig.load();

        assertTrue(config.drawBatchCaching);
        List<Path> broken;
        try (Stream<Path> files = Files.list(DIR)) {
            broken = files.filter(file -> file.getFileName().toString().startsWith("sodium-backport-patch.json.broken-")).toList();
        }
        // Exactly one copy with the broken- prefix holds the unreadable text unchanged, and the
        // current file is rewritten with the defaults.
        assertEquals(1, broken.size());
        assertEquals("{\"drawBatchCaching\": fal", Files.readString(broken.get(0)));
        assertTrue(read(CURRENT).get("drawBatchCaching").getAsBoolean());
    }

    private static void write(Path file, String json) throws IOException {
        Files.createDirectories(DIR);
        Files.writeString(file, json);
    }

    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }
}
