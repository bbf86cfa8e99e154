package tribes33.sodiumbackportpatch.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime configuration for the backport patch. Separate flags keep
 * rendering paths independently switchable.
 */
public final class BackportConfig {
  /** Coalesce compatible consecutive terrain draws. */
  public boolean drawCommandCombining = true;

  /** Reuse per-pass draw batches. */
  public boolean drawBatchCaching = true;

  /** Adaptive arena sizing. */
  public boolean adaptiveArena = true;

  /** Modern chunk build scheduling. */
  public boolean modernScheduler = true;

  /** Modern upload budget. */
  public boolean modernUploadBudget = true;

  /**
   * Policy for important rebuilds: {@code always}, {@code one_frame} or
   * {@code zero_frames}. Unknown values fall back to {@code always}.
   */
  public String importantRebuildDeferMode = "always";

  /** Modern render list handling. */
  public boolean modernRenderLists = true;

  /** Modern visibility traversal. */
  public boolean modernVisibilityTree = true;

  /** Modern translucency handling. */
  public boolean modernTranslucency = true;

  /** Allow zero-frame translucency sorts for nearby sections. */
  public boolean translucencyNearbyZeroFrameSorts = true;

  /** Upper bound, in milliseconds, for zero-frame waits. */
  public int zeroFrameWaitTimeoutMs = 1000;

  /** Immediate presentation of chunk updates. */
  public boolean immediatePresentation = true;

  /** BSP sorting for translucent meshes. */
  public boolean translucencyBsp = true;

  /** Upper bound on quads for one BSP translucency mesh. */
  public int translucencyMaxBspQuads = 1024;

  /** Topological translucency sorting. */
  public boolean translucencyTopology = true;

  /** Triangle splitting for translucency sorting. */
  public boolean translucencyTriangleSplitting = true;
  /** Interpolating split mode for translucent geometry. */
  public boolean translucencyInterpolatingSplitting = true;
  /**
   * Clamped on load to 8..2048 quads; the amplification is clamped to 1.25..8.0.
   */
  public int translucencySplitMaxQuads = 384;
  public double translucencySplitMaxAmplification = 3.0;

  public int translucencyMaxTopoQuads = 1000;
  public boolean translucencyAdaptiveTopoFallback = true;
  /** Largest quad count for which topological relations are cached. */
  public int translucencyTopoRelationCacheMaxQuads = 256;
  /** Movement threshold for fallback resorting. */
  public double translucencyFallbackResortDistance = 0.5;

  /**
   * Kept for existing config files; always forced off when loaded.
   */
  public boolean particleFastPath = false;
  public boolean radixTransparentSorting = true;
  public boolean mappedStagingFenceCleanup = true;
  public boolean asyncSortCoalescing = true;
  /**
   * Clamped on load to 16..2048; arenaRecyclePoolMiB is clamped to 0..2048, so zero is allowed.
   */
  public int maxAsyncSortsInFlight = 256;
  public boolean arenaFragmentationCompaction = true;
  public boolean arenaRecycleOnDelete = true;
  public int arenaRecyclePoolMiB = 128;
  public boolean topologyScratchReuse = true;

  /**
   * Diagnostics; disabled by default.
   */
  public boolean diagnostics = false;
  /** Periodic diagnostics; disabled by default. */
  public boolean periodicDiagnostics = false;
  /** Revision written with the config; files without it are treated as legacy. */
  public int configRevision = 1;
  /** Dump interval (seconds) for periodic diagnostics. */
  public int periodicDiagnosticsSeconds = 30;

  /**
   * One constant per accepted importantRebuildDeferMode string.
   */
  public enum DeferMode {
    ALWAYS,
    ONE_FRAME,
    ZERO_FRAMES
  }

  private static final Logger LOGGER = LoggerFactory.getLogger("SodiumBackportPatch/Config");
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  /**
   * Resolved once at class load from the Fabric config directory.
   */
  private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("sodium-backport-patch.json");
  private static final Path LEGACY_RENDERER_PATH = FabricLoader.getInstance().getConfigDir()
      .resolve("sodium-renderer-backport.json");
  private static final Path LEGACY_MODERN_PATH = FabricLoader.getInstance().getConfigDir()
      .resolve("sodium-modern-backport.json");

  public static BackportConfig load() {
    BackportConfig cfg = new BackportConfig();
    // The first regular file found wins: the current name, then the renderer legacy name, then the
    // modern legacy name.
    Path source = Files.isRegularFile(PATH) ? PATH
        : Files.isRegularFile(LEGACY_RENDERER_PATH) ? LEGACY_RENDERER_PATH
            : Files.isRegularFile(LEGACY_MODERN_PATH) ? LEGACY_MODERN_PATH : null;
    if (source != null) {
      try (Reader rd = Files.newBufferedReader(source)) {
        // A root that is valid JSON but not an object throws here and takes the broken-file path
        // below.
        JsonObject root = JsonParser.parseReader(rd).getAsJsonObject();
        // Gson builds through the no-arg constructor, so keys missing from the file keep the field
        // defaults.
        BackportConfig parsed = GSON.fromJson(root, BackportConfig.class);
        if (parsed != null) {
          cfg = parsed;
          // Files without configRevision that still carry the old diagnostic
          // defaults get diagnostics switched off.
          if (!root.has("configRevision") && legacyDevelopmentDiagnostics(root)) {
            cfg.diagnostics = false;
            cfg.periodicDiagnostics = false;
          }
        }
        // The legacy file is left in place; the migrated settings are written to PATH further
        // down.
        if (source.equals(LEGACY_RENDERER_PATH) || source.equals(LEGACY_MODERN_PATH)) {
          LOGGER.info("[CONFIG] Migrating legacy {} to sodium-backport-patch.json", source.getFileName());
        }
      } catch (Exception e) {
        LOGGER.warn("[CONFIG] Failed to read {}; using defaults", source, e);
        // The file is copied aside first, because writeNormalizedConfig below overwrites PATH with
        // defaults.
        backupBrokenConfig(source);
      }
    }
    // Always stamped, so a file written by this method is never treated as legacy on the next
    // load.
    cfg.configRevision = 1;
    cfg.sanitize();
    // Runs on every load, including the first run, so PATH always exists afterwards with sanitized
    // values.
    writeNormalizedConfig(cfg);
    return cfg;
  }

  /**
   * Missing keys count as the old defaults. For example, {} gives true, but
   * periodicDiagnosticsSeconds 60 gives false. A value of the wrong type gives false.
   */
  private static boolean legacyDevelopmentDiagnostics(JsonObject root) {
    try {
      boolean diagnostics = !root.has("diagnostics") || root.get("diagnostics").getAsBoolean();
      boolean periodic = !root.has("periodicDiagnostics") || root.get("periodicDiagnostics").getAsBoolean();
      int seconds = root.has("periodicDiagnosticsSeconds") ? root.get("periodicDiagnosticsSeconds").getAsInt() : 30;
      return diagnostics && periodic && seconds == 30;
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  private static void backupBrokenConfig(Path source) {
    try {
      if (source == null || !Files.isRegularFile(source))
        return;
      // The millisecond suffix gives each failure its own copy, for example
      // sodium-backport-patch.json.broken-1700000000000.
      Path backup = source.resolveSibling(source.getFileName() + ".broken-" + System.currentTimeMillis());
      Files.copy(source, backup, StandardCopyOption.REPLACE_EXISTING);
      LOGGER.warn("[CONFIG] Preserved unreadable config as {}", backup);
    } catch (IOException backupError) {
      LOGGER.warn("[CONFIG] Could not preserve unreadable config {}", source, backupError);
    }
  }

  private static void writeNormalizedConfig(BackportConfig cfg) {
    // The config is written to a temp file and moved into place, so a crash mid-write never leaves
    // a truncated PATH.
    Path temp = PATH.resolveSibling(PATH.getFileName() + ".tmp");
    try {
      Files.createDirectories(PATH.getParent());
      try (Writer writer = Files.newBufferedWriter(temp)) {
        GSON.toJson(cfg, writer);
      }
      try {
        Files.move(temp, PATH, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
      } catch (AtomicMoveNotSupportedException ignored) {
        // Non-atomic fallback for file systems that cannot rename atomically.
        Files.move(temp, PATH, StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (IOException e) {
      LOGGER.warn("[CONFIG] Failed to write normalized config {}", PATH, e);
    } finally {
      try {
        // This only has work to do when writing or moving failed; after a successful move the temp
        // file is gone.
        Files.deleteIfExists(temp);
      } catch (IOException ignored) {
      }
    }
  }

  private void sanitize() {
    // Never honor this path at runtime.
    particleFastPath = false;
    if (importantRebuildDeferMode == null)
      importantRebuildDeferMode = "always";
    // " ONE_FRAME " becomes "one_frame". Matching below is exact, so normalization must come
    // first.
    importantRebuildDeferMode = importantRebuildDeferMode.toLowerCase(Locale.ROOT).trim();
    if (!importantRebuildDeferMode.equals("always")
        && !importantRebuildDeferMode.equals("one_frame")
        && !importantRebuildDeferMode.equals("zero_frames"))
      importantRebuildDeferMode = "always";
    // Out-of-range values are clamped, not rejected: 0 becomes 5 and 1000 becomes 600.
    periodicDiagnosticsSeconds = Math.max(5, Math.min(600, periodicDiagnosticsSeconds));
    zeroFrameWaitTimeoutMs = Math.max(50, Math.min(10_000, zeroFrameWaitTimeoutMs));
    maxAsyncSortsInFlight = Math.max(16, Math.min(2048, maxAsyncSortsInFlight));
    arenaRecyclePoolMiB = Math.max(0, Math.min(2048, arenaRecyclePoolMiB));
    translucencyMaxBspQuads = Math.max(16, Math.min(16_384, translucencyMaxBspQuads));
    translucencyMaxTopoQuads = Math.max(16, Math.min(4096, translucencyMaxTopoQuads));
    translucencyTopoRelationCacheMaxQuads =
        Math.max(0, Math.min(1024, translucencyTopoRelationCacheMaxQuads));
    translucencySplitMaxQuads = Math.max(8, Math.min(2048, translucencySplitMaxQuads));
    // The NaN and infinity check must come before clamping, because Math.max and Math.min return
    // NaN when given NaN.
    if (!Double.isFinite(translucencySplitMaxAmplification)) translucencySplitMaxAmplification = 3.0;
    translucencySplitMaxAmplification =
        Math.max(1.25, Math.min(8.0, translucencySplitMaxAmplification));
    if (!Double.isFinite(translucencyFallbackResortDistance)) {
      translucencyFallbackResortDistance = 0.5;
    }
    translucencyFallbackResortDistance =
        Math.max(0.05, Math.min(8.0, translucencyFallbackResortDistance));
  }

  /**
   * Switching on a null string throws. load() guarantees a non-null, normalized value through
   * sanitize.
   */
  public DeferMode deferMode() {
    return switch (importantRebuildDeferMode) {
      case "one_frame" -> DeferMode.ONE_FRAME;
      case "zero_frames" -> DeferMode.ZERO_FRAMES;
      default -> DeferMode.ALWAYS;
    };
  }

  public static Path path() {
    return PATH;
  }
}
