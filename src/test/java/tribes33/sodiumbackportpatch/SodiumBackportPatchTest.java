/*
 * Writes a config file and runs the client entrypoints while capturing the logged output. It then
 * checks the version line, the config path and one line for each feature state.
 */
package tribes33.sodiumbackportpatch;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class SodiumBackportPatchTest {
    /**
     * The path is relative, so it resolves against the working directory, as the logged absolute
     * path shows.
     */
    private static final Path CONFIG = Path.of("config", "sodium-backport-patch.json");

    @AfterAll
    static void removeConfig() throws Exception {
        // Deleting the file keeps later tests from reading this config.
        Files.deleteIfExists(CONFIG);
    }

    @Test
    void clientEntrypointLogsTheVersionAndWithDiagnosticsEachFeatureState() throws Exception {
        Files.createDirectories(CONFIG.getParent());
        // Only diagnostics and combining are set. The cache, defer and recycle lines checked below
        // show the values used for settings the file leaves out.
        Files.writeString(CONFIG, "{\"configRevision\": 1, \"diagnostics\": true, \"drawCommandCombining\": false}");

        // The game runs the entrypoints before anything else touches the mod, so the config is
        // read here.
        String log = TestWorld.log(() -> FabricLoader.getInstance().invokeClientEntrypoints());

        assertTrue(log.contains("Sodium Backport Patch 1.1.0-alpha.1 active"), log);
        assertTrue(log.contains("[CONFIG] " + CONFIG.toAbsolutePath()), log);
        assertTrue(log.contains("[DRAW_COMBINE] disabled; stock Sodium path retained"), log);
        assertTrue(log.contains("[DRAW_CACHE] enabled"), log);
        assertTrue(log.contains("[IMPORTANT_DEFER] mode=always"), log);
        assertTrue(log.contains("[ARENA_RECYCLE] enabled=true poolMiB=128"), log);
    }
}
