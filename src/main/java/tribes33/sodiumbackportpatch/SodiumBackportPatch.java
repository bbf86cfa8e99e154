/*
 * Central static hub for this client mod's diagnostics and fail-open switches. The class loads its
 * configuration once, when the class is initialized, and holds run-wide LongAdder counters. Other
 * code feeds those counters through the record* methods, and most of those methods also emit one
 * sample log line the first time they run, guarded by an AtomicBoolean. The scheduling-frame
 * recorder is the only caller of the periodic summary, which sums every counter under a class lock
 * at a configured interval and reads frame-time statistics injected through a setter. The class
 * also owns a one-way fuse that turns the modern translucency path off for the rest of the
 * process.
 */
package tribes33.sodiumbackportpatch;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tribes33.sodiumbackportpatch.config.BackportConfig;
import tribes33.sodiumbackportpatch.diagnostics.FrameTimeStatistics;
import tribes33.sodiumbackportpatch.translucency.TranslucentSectionData;

/**
 * Implements the Fabric client entrypoint so the loader can create an instance and call
 * onInitializeClient. Every other member is static, so mixins and worker threads call the
 * recorders without holding an instance.
 */
public final class SodiumBackportPatch implements ClientModInitializer {
    /**
     * One logger shared by every recorder. The bracketed tag at the start of each message, such as
     * [ARENA], is what separates the subsystems in the log.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("SodiumBackportPatch");
    /**
     * Loaded in the static initializer, so the first touch of this class (entrypoint or any
     * recorder) reads the config file. Every later flag check reads this same instance directly,
     * with no locking.
     */
    public static final BackportConfig CONFIG = BackportConfig.load();

    /**
     * LongAdder lets the render thread and builder workers increment without contending on one
     * atomic. Nothing in this class resets a counter, so each one is cumulative for the whole run.
     * sum() is not an atomic snapshot across adders, so values read together can be off by
     * increments still in flight. COMMANDS_BEFORE and COMMANDS_AFTER are always added as a pair by
     * recordDraws, and their ratio shows how much draw combining saved.
     */
    public static final LongAdder COMMANDS_BEFORE = new LongAdder();
    public static final LongAdder COMMANDS_AFTER = new LongAdder();
    public static final LongAdder CACHE_HITS = new LongAdder();
    public static final LongAdder CACHE_MISSES = new LongAdder();
    public static final LongAdder CACHE_INVALIDATIONS = new LongAdder();
    public static final LongAdder ARENA_RESIZES = new LongAdder();
    public static final LongAdder ARENA_REUSES = new LongAdder();
    public static final LongAdder ARENA_COMPACTIONS = new LongAdder();
    public static final LongAdder ARENA_RECYCLE_RELEASES = new LongAdder();
    public static final LongAdder ARENA_POOL_EVICTIONS = new LongAdder();
    /**
     * SCHEDULER_FRAMES counts calls to recordSchedulingFrame. SCHEDULER_DEFERRED_TASKS accumulates
     * the deferred job count passed on each of those calls.
     */
    public static final LongAdder SCHEDULER_FRAMES = new LongAdder();
    public static final LongAdder SCHEDULER_DEFERRED_TASKS = new LongAdder();
    public static final LongAdder IMPORTANT_DEFERRED = new LongAdder();
    public static final LongAdder ESTIMATOR_SAMPLES = new LongAdder();
    public static final LongAdder UPLOAD_SAMPLES = new LongAdder();
    public static final LongAdder REGION_LIST_SORTS = new LongAdder();
    public static final LongAdder SECTION_LIST_SORTS = new LongAdder();
    public static final LongAdder PARTICLE_QUADS = new LongAdder();
    public static final LongAdder RADIX_SORT_BATCHES = new LongAdder();
    public static final LongAdder RADIX_SORT_ITEMS = new LongAdder();
    public static final LongAdder STAGING_FENCES_DRAINED = new LongAdder();
    public static final LongAdder VISIBILITY_TREE_TRAVERSALS = new LongAdder();
    public static final LongAdder VISIBILITY_TREE_NODES = new LongAdder();
    public static final LongAdder VISIBILITY_TREE_LEAF_TESTS = new LongAdder();
    public static final LongAdder VISIBILITY_TREE_VISIBLE = new LongAdder();
    public static final LongAdder VISIBILITY_TREE_ADDS = new LongAdder();
    public static final LongAdder VISIBILITY_TREE_REMOVES = new LongAdder();
    /**
     * TRANSLUCENCY_SECTIONS, QUADS and BSP_PARTITIONS grow on every recordTranslucencyAnalyzed
     * call. The per-sort-type counters below grow only for the enum case matched in that method's
     * switch.
     */
    public static final LongAdder TRANSLUCENCY_SECTIONS = new LongAdder();
    public static final LongAdder TRANSLUCENCY_QUADS = new LongAdder();
    public static final LongAdder TRANSLUCENCY_ANY = new LongAdder();
    public static final LongAdder TRANSLUCENCY_BSP = new LongAdder();
    public static final LongAdder TRANSLUCENCY_STATIC_NORMAL = new LongAdder();
    public static final LongAdder TRANSLUCENCY_DISTANCE = new LongAdder();
    public static final LongAdder TRANSLUCENCY_STATIC_TOPO = new LongAdder();
    public static final LongAdder TRANSLUCENCY_STATIC_TRIANGLE_TOPO = new LongAdder();
    public static final LongAdder TRANSLUCENCY_DYNAMIC_TOPO = new LongAdder();
    public static final LongAdder TRANSLUCENCY_TRIANGLE_SPLIT_QUADS = new LongAdder();
    public static final LongAdder TRANSLUCENCY_TOPO_CYCLES = new LongAdder();
    public static final LongAdder TRANSLUCENCY_TOPO_EDGE_TESTS = new LongAdder();
    public static final LongAdder TRANSLUCENCY_RUNTIME_DISTANCE_FALLBACKS = new LongAdder();
    public static final LongAdder TRANSLUCENCY_ADAPTIVE_TOPO_FALLBACKS = new LongAdder();
    public static final LongAdder TRANSLUCENCY_ADAPTIVE_TOPO_SLOW = new LongAdder();
    /**
     * The two relation-cache counters and the decision-cache counter are only incremented while
     * diagnostics are enabled. With diagnostics off they stay at zero.
     */
    public static final LongAdder TRANSLUCENCY_DECISION_CACHE_HITS = new LongAdder();
    public static final LongAdder TRANSLUCENCY_TOPO_RELATION_CACHE_HITS = new LongAdder();
    public static final LongAdder TRANSLUCENCY_TOPO_RELATION_CACHE_MISSES = new LongAdder();
    public static final LongAdder TRANSLUCENCY_BSP_PARTITIONS = new LongAdder();
    public static final LongAdder TRANSLUCENCY_ANALYSIS_FAILURES = new LongAdder();
    public static final LongAdder TRANSLUCENCY_INITIAL_UPLOADS = new LongAdder();
    public static final LongAdder TRANSLUCENCY_RESORTS = new LongAdder();
    public static final LongAdder TRANSLUCENCY_PLANE_CROSSINGS = new LongAdder();
    public static final LongAdder TRANSLUCENCY_INDEX_BYTES = new LongAdder();
    public static final LongAdder TRANSLUCENCY_DRAW_BATCHES = new LongAdder();
    public static final LongAdder TRANSLUCENCY_FALLBACKS = new LongAdder();
    public static final LongAdder TRANSLUCENCY_INTERP_SPLIT_ATTEMPTS = new LongAdder();
    public static final LongAdder TRANSLUCENCY_INTERP_SPLIT_SECTIONS = new LongAdder();
    public static final LongAdder TRANSLUCENCY_INTERP_SPLIT_SOURCE_QUADS = new LongAdder();
    public static final LongAdder TRANSLUCENCY_INTERP_SPLIT_OUTPUT_QUADS = new LongAdder();
    public static final LongAdder TRANSLUCENCY_INTERP_SPLIT_OPERATIONS = new LongAdder();
    public static final LongAdder TRANSLUCENCY_INTERP_SPLIT_VERTICES = new LongAdder();
    public static final LongAdder CONVERGENCE_WORKER_INITIAL = new LongAdder();
    public static final LongAdder CONVERGENCE_WORKER_INITIAL_FALLBACK = new LongAdder();
    public static final LongAdder CONVERGENCE_ASYNC_SORTS = new LongAdder();
    public static final LongAdder CONVERGENCE_ASYNC_SORT_UPLOADS = new LongAdder();
    public static final LongAdder CONVERGENCE_INDEX_REUSES = new LongAdder();
    public static final LongAdder CONVERGENCE_SHARED_INDEX_BUILDS = new LongAdder();
    public static final LongAdder HARDENING_ASYNC_SORT_COALESCED = new LongAdder();
    public static final LongAdder HARDENING_ASYNC_SORT_STALE = new LongAdder();
    public static final LongAdder HARDENING_ASYNC_SORT_BACKPRESSURE = new LongAdder();
    public static final LongAdder HARDENING_TOPO_SCRATCH_REUSES = new LongAdder();
    public static final LongAdder HARDENING_RADIX_SCRATCH_REUSES = new LongAdder();
    public static final LongAdder HARDENING_DISTANCE_SCRATCH_REUSES = new LongAdder();
    public static final LongAdder PARITY_NEARBY_ZERO_FRAME_SORTS = new LongAdder();
    public static final LongAdder PARITY_NEARBY_ZERO_FRAME_WAIT_JOBS = new LongAdder();
    public static final LongAdder PARITY_NEARBY_ZERO_FRAME_WAIT_NS = new LongAdder();
    public static final LongAdder PARITY_NEARBY_ZERO_FRAME_UPLOADS = new LongAdder();
    public static final LongAdder PARITY_NEARBY_ZERO_FRAME_PREPASS_FALLBACKS = new LongAdder();
    public static final LongAdder PARITY_IMMEDIATE_PRESENT_SECTIONS = new LongAdder();
    public static final LongAdder PARITY_IMMEDIATE_PRESENT_FLAGS = new LongAdder();
    public static final LongAdder HARDENING_ZERO_FRAME_WAIT_TIMEOUTS = new LongAdder();
    public static final LongAdder HARDENING_ZERO_FRAME_MISSING_STATE = new LongAdder();
    public static final LongAdder HARDENING_TRANSLUCENCY_RUNTIME_FUSES = new LongAdder();
    public static final LongAdder HARDENING_STAGING_WAIT_FALLBACKS = new LongAdder();
    public static final LongAdder HARDENING_STAGING_REFLECTION_FALLBACKS = new LongAdder();
    public static final LongAdder HARDENING_ARENA_REFLECTION_FALLBACKS = new LongAdder();
    public static final LongAdder HARDENING_SCHEDULER_REFLECTION_FALLBACKS = new LongAdder();

    /**
     * Log-once markers. Each one is flipped false to true by compareAndSet and never reset, so its
     * message appears at most once per run. When several threads race, only the thread whose
     * compareAndSet succeeds logs.
     */
    private static final AtomicBoolean DRAW_PATH_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean CACHE_HIT_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean CACHE_INVALIDATION_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean ARENA_PATH_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean ARENA_REUSE_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean ARENA_COMPACTION_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean ARENA_RECYCLE_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean ASYNC_COALESCE_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean ASYNC_BACKPRESSURE_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean TOPO_SCRATCH_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean RADIX_SCRATCH_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean DISTANCE_SCRATCH_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean SCHEDULER_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean DEFER_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean ESTIMATOR_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean UPLOAD_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean REGION_SORT_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean SECTION_SORT_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean PARTICLE_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean RADIX_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean STAGING_DRAIN_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean VISIBILITY_TREE_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean TRANSLUCENCY_ANALYZER_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean TRANSLUCENCY_UPLOAD_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean TRANSLUCENCY_RESORT_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean TRANSLUCENCY_DRAW_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean TRANSLUCENCY_FALLBACK_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean TRANSLUCENCY_ANALYSIS_FAILURE_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean TRANSLUCENCY_TESS_BEGIN_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean TRANSLUCENCY_TESS_END_LOGGED = new AtomicBoolean();
    /**
     * This marker is shared by the STATIC_TOPO and STATIC_TRIANGLE_TOPO cases. Whichever of the
     * two is analyzed first logs its line, and the other case never logs.
     */
    private static final AtomicBoolean TRANSLUCENCY_STATIC_TOPO_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean TRANSLUCENCY_DYNAMIC_TOPO_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean TRANSLUCENCY_TRIANGLE_SPLIT_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean TRANSLUCENCY_RUNTIME_DISTANCE_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean TRANSLUCENCY_ADAPTIVE_TOPO_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean TRANSLUCENCY_DECISION_CACHE_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean TRANSLUCENCY_TOPO_RELATION_CACHE_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean TRANSLUCENCY_INTERP_SPLIT_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean INITIAL_INDEX_WORKER_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean INITIAL_INDEX_FALLBACK_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean ASYNC_SORT_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean INDEX_REUSE_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean SHARED_INDEX_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean NEARBY_ZERO_FRAME_SORT_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean NEARBY_ZERO_FRAME_WAIT_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean NEARBY_ZERO_FRAME_PREPASS_FALLBACK_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean IMMEDIATE_PRESENTATION_LOGGED = new AtomicBoolean();
    /**
     * This flag is not a log-once marker. It is the runtime fuse that turns the modern
     * translucency path off. It is set once and never cleared.
     */
    private static final AtomicBoolean TRANSLUCENCY_RUNTIME_DISABLED = new AtomicBoolean();
    /**
     * Markers for the fallback warnings. Unlike most info samples, these warnings are logged
     * whether or not diagnostics are enabled.
     */
    private static final AtomicBoolean ZERO_FRAME_TIMEOUT_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean ZERO_FRAME_MISSING_STATE_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean STAGING_WAIT_FALLBACK_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean STAGING_REFLECTION_FALLBACK_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean ARENA_REFLECTION_FALLBACK_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean SCHEDULER_REFLECTION_FALLBACK_LOGGED = new AtomicBoolean();
    /**
     * Holds the interpolating-split reject reasons already logged. Set.add returns true only on
     * first insertion, so each distinct reason string is logged once.
     */
    private static final Set<String> TRANSLUCENCY_INTERP_REJECT_LOGGED = ConcurrentHashMap.newKeySet();
    /**
     * Starts at class-load time, so the first eligible periodic check already has now >= next and
     * prints a summary immediately. The field is volatile so the lock-free fast path in
     * maybePeriodicDiagnostics sees updates made under the lock.
     */
    private static volatile long nextPeriodicLog = System.nanoTime();
    /**
     * Stays null until setFrameTimeStatistics is called. The summary substitutes an empty snapshot
     * while it is null. The field is volatile so the summary thread sees a reference published
     * from another thread.
     */
    private static volatile FrameTimeStatistics frameTimeStatistics;

    @Override
    public void onInitializeClient() {
        // The banner is logged unconditionally. Everything after the diagnostics check only
        // describes the effective configuration.
        LOGGER.info("Sodium Backport Patch 1.1.0-alpha.1 active: adaptive translucent-topology stutter mitigation on the 1.0.0 baseline.");
        // With diagnostics off, no toggle state is logged at all.
        if (!CONFIG.diagnostics) return;
        LOGGER.info("[CONFIG] {}", BackportConfig.path());
        logToggle("DRAW_COMBINE", CONFIG.drawCommandCombining);
        logToggle("DRAW_CACHE", CONFIG.drawBatchCaching);
        logToggle("ARENA", CONFIG.adaptiveArena);
        logToggle("SCHEDULER", CONFIG.modernScheduler);
        logToggle("UPLOAD_BUDGET", CONFIG.modernUploadBudget);
        LOGGER.info("[IMPORTANT_DEFER] mode={}", CONFIG.importantRebuildDeferMode);
        logToggle("RENDER_LISTS", CONFIG.modernRenderLists);
        logToggle("VISIBILITY_TREE", CONFIG.modernVisibilityTree);
        logToggle("TRANSLUCENCY", CONFIG.modernTranslucency);
        logToggle("TRANSLUCENCY_NEARBY_ZERO_FRAME", CONFIG.translucencyNearbyZeroFrameSorts);
        // The logged value is the effective state, not the raw flag. For example,
        // immediatePresentation=true with modernRenderLists=false prints "disabled", followed by
        // the explanatory line below.
        logToggle("IMMEDIATE_PRESENTATION", CONFIG.immediatePresentation && CONFIG.modernRenderLists);
        if (CONFIG.immediatePresentation && !CONFIG.modernRenderLists) LOGGER.info("[IMMEDIATE_PRESENTATION] disabled because modernRenderLists=false; stock 0.5.13 presentation retained");
        // Tuning parameters are only worth printing when the translucency path is configured on.
        // The placeholders map one-to-one and in order to the arguments that follow.
        if (CONFIG.modernTranslucency) LOGGER.info("[TRANSLUCENCY] BSP={} maxBspQuads={} topology={} maxTopoQuads={} triangleSplitting={} interpolatingSplitting={} splitMaxQuads={} splitMaxAmplification={} fallbackResortDistance={}", CONFIG.translucencyBsp, CONFIG.translucencyMaxBspQuads, CONFIG.translucencyTopology, CONFIG.translucencyMaxTopoQuads, CONFIG.translucencyTriangleSplitting, CONFIG.translucencyInterpolatingSplitting, CONFIG.translucencySplitMaxQuads, CONFIG.translucencySplitMaxAmplification, CONFIG.translucencyFallbackResortDistance);
        // Printed on every diagnostics start-up; it depends on no config flag.
        LOGGER.info("[PARTICLE] Sodium billboard fast path omitted; external/AsyncParticles path retained");
        logToggle("RADIX_SORT", CONFIG.radixTransparentSorting);
        logToggle("STAGING_FENCE_CLEANUP", CONFIG.mappedStagingFenceCleanup);
        logToggle("ASYNC_SORT_COALESCE", CONFIG.asyncSortCoalescing);
        LOGGER.info("[ASYNC_SORT_BACKPRESSURE] maxInFlight={}", CONFIG.maxAsyncSortsInFlight);
        logToggle("ARENA_FRAGMENT_COMPACT", CONFIG.arenaFragmentationCompaction);
        LOGGER.info("[ARENA_RECYCLE] enabled={} poolMiB={}", CONFIG.arenaRecycleOnDelete, CONFIG.arenaRecyclePoolMiB);
        logToggle("TOPO_SCRATCH", CONFIG.topologyScratchReuse);
        logToggle("ADAPTIVE_TOPO_FALLBACK", CONFIG.translucencyAdaptiveTopoFallback);
    }

    /**
     * Meant for catch blocks that catch Throwable before falling back. VirtualMachineError (for
     * example OutOfMemoryError or StackOverflowError) is rethrown. Any other throwable returns
     * normally so the caller can continue with its fallback.
     */
    public static void rethrowIfFatal(Throwable throwable) {
        if (throwable instanceof VirtualMachineError error) throw error;
    }

    /**
     * True only while the config enables the path and the runtime fuse has not tripped. Once
     * disableModernTranslucency trips the fuse, this returns false for the rest of the process.
     */
    public static boolean isModernTranslucencyEnabled() {
        return CONFIG.modernTranslucency && !TRANSLUCENCY_RUNTIME_DISABLED.get();
    }

    /**
     * Does nothing when the config already disables the path, so the fuse counter stays at zero in
     * that case. compareAndSet makes only the first failure count and log. Because the message has
     * one placeholder, SLF4J takes the trailing cause as the exception and prints its stack trace.
     */
    public static void disableModernTranslucency(String stage, Throwable cause) {
        if (!CONFIG.modernTranslucency) return;
        if (TRANSLUCENCY_RUNTIME_DISABLED.compareAndSet(false, true)) {
            HARDENING_TRANSLUCENCY_RUNTIME_FUSES.increment();
            LOGGER.error("[FAIL_OPEN] Disabled Sodium Backport Patch translucency after failure at {}; stock Sodium 0.5.13 translucent path retained for this run", stage, cause);
        }
    }

    /**
     * The counter grows on every timeout, but only the first timeout is logged. Negative inputs
     * are clamped to zero, and nanoseconds become whole milliseconds by integer division
     * (2_999_999 ns becomes 2 ms).
     */
    public static void recordZeroFrameWaitTimeout(int unfinished, long waitedNs) {
        HARDENING_ZERO_FRAME_WAIT_TIMEOUTS.increment();
        if (ZERO_FRAME_TIMEOUT_LOGGED.compareAndSet(false, true)) LOGGER.warn("[TRANSLUCENCY_ZERO_FRAME] wait guard released {} unfinished job(s) after {} ms; jobs continue asynchronously and stock/current ordering remains visible until completion", Math.max(0, unfinished), Math.max(0L, waitedNs) / 1_000_000L);
    }

    /**
     * Counted on every occurrence and warned about once, whether or not diagnostics are on.
     */
    public static void recordZeroFrameMissingState() {
        HARDENING_ZERO_FRAME_MISSING_STATE.increment();
        if (ZERO_FRAME_MISSING_STATE_LOGGED.compareAndSet(false, true)) LOGGER.warn("[TRANSLUCENCY_ZERO_FRAME] scheduled job did not expose BackportJobState; skipping blocking wait for compatibility");
    }

    /**
     * Counted on every occurrence and warned about once, whether or not diagnostics are on.
     */
    public static void recordStagingWaitFallback() {
        HARDENING_STAGING_WAIT_FALLBACKS.increment();
        if (STAGING_WAIT_FALLBACK_LOGGED.compareAndSet(false, true)) LOGGER.warn("[STAGING] glClientWaitSync reported WAIT_FAILED; glFinish compatibility fallback used before mapped-buffer destruction");
    }

    /**
     * The message has no placeholder, so SLF4J treats cause as the exception and logs its stack
     * trace on the first occurrence.
     */
    public static void recordStagingReflectionFallback(Throwable cause) {
        HARDENING_STAGING_REFLECTION_FALLBACKS.increment();
        if (STAGING_REFLECTION_FALLBACK_LOGGED.compareAndSet(false, true)) LOGGER.warn("[STAGING] private fence access failed; glFinish safety fallback used before stock mapped-buffer destruction", cause);
    }

    /**
     * Same pattern as the staging fallback: the count grows on every call, and the first cause is
     * warned about with its stack trace.
     */
    public static void recordArenaReflectionFallback(Throwable cause) {
        HARDENING_ARENA_REFLECTION_FALLBACKS.increment();
        if (ARENA_REFLECTION_FALLBACK_LOGGED.compareAndSet(false, true)) LOGGER.warn("[ARENA] backport transfer path failed open; stock Sodium transferSegments path retained", cause);
    }

    /**
     * Same pattern again: the count grows on every call, and the first cause is warned about with
     * its stack trace.
     */
    public static void recordSchedulerReflectionFallback(Throwable cause) {
        HARDENING_SCHEDULER_REFLECTION_FALLBACKS.increment();
        if (SCHEDULER_REFLECTION_FALLBACK_LOGGED.compareAndSet(false, true)) LOGGER.warn("[SCHEDULER] queue duration accessor unavailable; conservative stock-compatible backlog estimate retained", cause);
    }

    /**
     * Injection point for the summary's frame-time percentiles. A later call replaces the earlier
     * instance.
     */
    public static void setFrameTimeStatistics(FrameTimeStatistics statistics) {
        frameTimeStatistics = statistics;
    }

    /**
     * Formats a config flag as "[NAME] enabled", or as "disabled" plus the note that the stock
     * path is kept.
     */
    private static void logToggle(String name, boolean enabled) {
        LOGGER.info("[{}] {}", name, enabled ? "enabled" : "disabled; stock Sodium path retained");
    }

    /**
     * Both counts are always accumulated. The sample line is logged only on the first call where
     * combining reduced the count, for example before=12 and after=5. Calls with after >= before
     * never consume the marker.
     */
    public static void recordDraws(int before, int after) {
        COMMANDS_BEFORE.add(before);
        COMMANDS_AFTER.add(after);
        if (CONFIG.diagnostics && after < before && DRAW_PATH_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[DRAW_COMBINE] active: sample commands {} -> {}", before, after);
        }
    }

    /**
     * Every hit is counted, and the first hit is logged when diagnostics are on.
     */
    public static void recordCacheHit() {
        CACHE_HITS.increment();
        if (CONFIG.diagnostics && CACHE_HIT_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[DRAW_CACHE] active: first region batch cache hit");
        }
    }

    /**
     * Misses are only counted; they are never logged.
     */
    public static void recordCacheMiss() {
        CACHE_MISSES.increment();
    }

    /**
     * Only the reason of the first invalidation reaches the log. Later reasons are counted but not
     * recorded anywhere.
     */
    public static void recordCacheInvalidation(String reason) {
        CACHE_INVALIDATIONS.increment();
        if (CONFIG.diagnostics && CACHE_INVALIDATION_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[DRAW_CACHE] selective invalidation active: reason={}", reason);
        }
    }

    /**
     * The capacities are logged in elements, not bytes, for the first resize only.
     */
    public static void recordArenaResize(long oldCapacity, long newCapacity) {
        ARENA_RESIZES.increment();
        if (CONFIG.diagnostics && ARENA_PATH_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[ARENA] adaptive growth active: {} -> {} elements", oldCapacity, newCapacity);
        }
    }

    /**
     * Every reuse is counted; the byte size is logged only for the first one.
     */
    public static void recordArenaReuse(long bytes) {
        ARENA_REUSES.increment();
        if (CONFIG.diagnostics && ARENA_REUSE_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[ARENA] GPU-buffer reuse active: {} bytes", bytes);
        }
    }

    /**
     * Counted on every compaction. The capacity, used and pending values appear only in the first
     * sample line.
     */
    public static void recordArenaCompaction(long capacity, long used, long remainingUploadElements) {
        ARENA_COMPACTIONS.increment();
        if (CONFIG.diagnostics && ARENA_COMPACTION_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[ARENA] fragmentation-only compaction active: capacity={} used={} pending={}", capacity, used, remainingUploadElements);
        }
    }

    /**
     * Counts each arena buffer kept for reuse; the size is logged once.
     */
    public static void recordArenaRecycleRelease(long bytes) {
        ARENA_RECYCLE_RELEASES.increment();
        if (CONFIG.diagnostics && ARENA_RECYCLE_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[ARENA_RECYCLE] region arena buffer retained for cross-region reuse: {} bytes", bytes);
        }
    }

    /**
     * The byte argument is ignored; only the number of evictions is kept.
     */
    public static void recordArenaPoolEviction(long bytes) {
        ARENA_POOL_EVICTIONS.increment();
    }

    /**
     * Times are converted from nanoseconds to microseconds, and the size budget from bytes to KiB.
     * Long.MAX_VALUE in either budget is shown as -1 instead of a huge number. For example, a size
     * budget of 2_097_152 is logged as 2048 KiB.
     */
    public static void recordSchedulingFrame(long frameDuration, int important, int deferred, long uploadDurationBudget, long uploadSizeBudget) {
        SCHEDULER_FRAMES.increment();
        SCHEDULER_DEFERRED_TASKS.add(deferred);
        if (CONFIG.diagnostics && SCHEDULER_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[SCHEDULER] active: frame={} us important={} deferred={} uploadBudget={} us/{} KiB",
                    frameDuration / 1_000L,
                    important,
                    deferred,
                    uploadDurationBudget == Long.MAX_VALUE ? -1L : uploadDurationBudget / 1_000L,
                    uploadSizeBudget == Long.MAX_VALUE ? -1L : uploadSizeBudget / 1024L);
        }
        // This is the only call site of the periodic summary. Summaries therefore appear only
        // while scheduling frames are being recorded.
        maybePeriodicDiagnostics();
    }

    /**
     * Non-positive counts are ignored entirely, so they neither count nor use up the log-once
     * marker.
     */
    public static void recordImportantDeferred(String mode, int count) {
        if (count <= 0) return;
        IMPORTANT_DEFERRED.add(count);
        if (CONFIG.diagnostics && DEFER_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[IMPORTANT_DEFER] active: mode={} sampleJobs={}", mode, count);
        }
    }

    /**
     * Effort is treated as bytes and shown in KiB; duration is shown in microseconds. Only the
     * first sample is logged.
     */
    public static void recordSchedulerSample(long effort, long duration) {
        ESTIMATOR_SAMPLES.increment();
        if (CONFIG.diagnostics && ESTIMATOR_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[ESTIMATOR] chunk-duration learning active: mesh={} KiB duration={} us", effort / 1024L, duration / 1_000L);
        }
    }

    /**
     * Same unit handling as recordSchedulerSample: 524_288 bytes in 1_500_000 ns logs as "512 KiB
     * in 1500 us".
     */
    public static void recordUploadSample(long bytes, long duration) {
        UPLOAD_SAMPLES.increment();
        if (CONFIG.diagnostics && UPLOAD_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[UPLOAD_ESTIMATOR] learning active: {} KiB in {} us", bytes / 1024L, duration / 1_000L);
        }
    }

    /**
     * Counts region list sorts; the region count is logged for the first sort only.
     */
    public static void recordRegionListSort(int regions) {
        REGION_LIST_SORTS.increment();
        if (CONFIG.diagnostics && REGION_SORT_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[RENDER_LISTS] region distance ordering active: sampleRegions={}", regions);
        }
    }

    /**
     * Counts section list sorts; the section count is logged for the first sort only.
     */
    public static void recordSectionListSort(int sections) {
        SECTION_LIST_SORTS.increment();
        if (CONFIG.diagnostics && SECTION_SORT_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[RENDER_LISTS] per-region section ordering active: sampleSections={}", sections);
        }
    }

    /**
     * Counted per quad, so this counter can grow much faster than the other counters.
     */
    public static void recordParticleQuad() {
        PARTICLE_QUADS.increment();
        if (CONFIG.diagnostics && PARTICLE_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[PARTICLE] left/up billboard transform fast path active");
        }
    }

    /**
     * Tracks both the number of sort batches and the total items sorted. Average batch size is
     * RADIX_SORT_ITEMS divided by RADIX_SORT_BATCHES.
     */
    public static void recordRadixSort(int items) {
        RADIX_SORT_BATCHES.increment();
        RADIX_SORT_ITEMS.add(items);
        if (CONFIG.diagnostics && RADIX_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[RADIX_SORT] transparent/immediate vertex radix sorter active: sampleItems={}", items);
        }
    }

    /**
     * Zero or negative drains are ignored, so the marker is only used up by a real drain.
     */
    public static void recordStagingFenceDrain(int count) {
        if (count <= 0) return;
        STAGING_FENCES_DRAINED.add(count);
        if (CONFIG.diagnostics && STAGING_DRAIN_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[STAGING] mapped-buffer destruction drained {} outstanding GPU fence(s)", count);
        }
    }

    /**
     * Adds and removes are tallied separately. Their difference is the net change in tree
     * membership that was recorded.
     */
    public static void recordVisibilityTreeMutation(boolean add) {
        if (add) VISIBILITY_TREE_ADDS.increment();
        else VISIBILITY_TREE_REMOVES.increment();
    }

    /**
     * Node, leaf and visible totals accumulate across traversals. The trees count only appears in
     * the first log line.
     */
    public static void recordVisibilityTreeTraversal(int trees, long nodes, long leafTests, long visible) {
        VISIBILITY_TREE_TRAVERSALS.increment();
        VISIBILITY_TREE_NODES.add(nodes);
        VISIBILITY_TREE_LEAF_TESTS.add(leafTests);
        VISIBILITY_TREE_VISIBLE.add(visible);
        if (CONFIG.diagnostics && VISIBILITY_TREE_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[VISIBILITY_TREE] fallback active: trees={} nodeTests={} leafTests={} visibleSections={}", trees, nodes, leafTests, visible);
        }
    }

    /**
     * The type must be non-null, since a switch on a null enum throws NullPointerException. The
     * static-topology sample and the general analyzer sample use separate markers, so the first
     * call can produce two lines.
     */
    public static void recordTranslucencyAnalyzed(TranslucentSectionData.SortType type, int quads, int partitions) {
        TRANSLUCENCY_SECTIONS.increment();
        TRANSLUCENCY_QUADS.add(quads);
        TRANSLUCENCY_BSP_PARTITIONS.add(partitions);
        switch (type) {
            case ANY_ORDER -> TRANSLUCENCY_ANY.increment();
            case BSP -> TRANSLUCENCY_BSP.increment();
            case STATIC_NORMAL_RELATIVE -> TRANSLUCENCY_STATIC_NORMAL.increment();
            case STATIC_TOPO -> {
                TRANSLUCENCY_STATIC_TOPO.increment();
                if (CONFIG.diagnostics && TRANSLUCENCY_STATIC_TOPO_LOGGED.compareAndSet(false, true)) LOGGER.info("[TRANSLUCENCY_TOPO] static visibility-graph ordering active: sampleQuads={}", quads);
            }
            case STATIC_TRIANGLE_TOPO -> {
                TRANSLUCENCY_STATIC_TRIANGLE_TOPO.increment();
                if (CONFIG.diagnostics && TRANSLUCENCY_STATIC_TOPO_LOGGED.compareAndSet(false, true)) LOGGER.info("[TRANSLUCENCY_TOPO] static triangle topology ordering active: sampleQuads={}", quads);
            }
            case DYNAMIC_TOPO -> TRANSLUCENCY_DYNAMIC_TOPO.increment();
            case DISTANCE_FALLBACK -> TRANSLUCENCY_DISTANCE.increment();
        }
        if (CONFIG.diagnostics && TRANSLUCENCY_ANALYZER_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[TRANSLUCENCY] geometry collector active: sampleQuads={} sortType={} bspPartitions={}", quads, type, partitions);
        }
    }

    /**
     * Only positive edge-test counts are added; zero or negative values leave the counter
     * unchanged.
     */
    public static void recordTranslucencyTopologyAnalysis(int edgeTests) {
        if (edgeTests > 0) TRANSLUCENCY_TOPO_EDGE_TESTS.add(edgeTests);
    }

    /**
     * Edge tests are clamped at zero before being added. The flag only selects which primitive
     * mode name is logged.
     */
    public static void recordTranslucencyDynamicTopo(boolean triangles, int edgeTests) {
        TRANSLUCENCY_TOPO_EDGE_TESTS.add(Math.max(0, edgeTests));
        if (CONFIG.diagnostics && TRANSLUCENCY_DYNAMIC_TOPO_LOGGED.compareAndSet(false, true)) LOGGER.info("[TRANSLUCENCY_TOPO] dynamic visibility-graph ordering active: primitiveMode={} edgeTests={}", triangles ? "TRIANGLES" : "QUADS", edgeTests);
    }

    /**
     * Negative quad counts are added as zero. The dynamic flag only appears in the first sample
     * line.
     */
    public static void recordTranslucencyTriangleSplit(int quads, boolean dynamic) {
        TRANSLUCENCY_TRIANGLE_SPLIT_QUADS.add(Math.max(0, quads));
        if (CONFIG.diagnostics && TRANSLUCENCY_TRIANGLE_SPLIT_LOGGED.compareAndSet(false, true)) LOGGER.info("[TRANSLUCENCY_SPLIT] safe index-only quad->triangle splitting active: sampleQuads={} dynamic={}", quads, dynamic);
    }

    /**
     * The dynamic argument is not used; static and dynamic cycles share one counter.
     */
    public static void recordTranslucencyTopoCycle(boolean dynamic) {
        TRANSLUCENCY_TOPO_CYCLES.increment();
    }

    /**
     * Counted on every fallback and logged once when diagnostics are on.
     */
    public static void recordTranslucencyRuntimeDistanceFallback() {
        TRANSLUCENCY_RUNTIME_DISTANCE_FALLBACKS.increment();
        if (CONFIG.diagnostics && TRANSLUCENCY_RUNTIME_DISTANCE_LOGGED.compareAndSet(false, true)) LOGGER.info("[TRANSLUCENCY_TOPO] cyclic graph remained after safe splitting; runtime distance fallback retained");
    }

    /**
     * Only the exact reason "slow" also increments the slow counter. Calling equals on the literal
     * keeps a null reason from throwing. Elapsed time is clamped and logged in microseconds.
     */
    public static void recordTranslucencyAdaptiveTopoFallback(String reason, long elapsedNs, int failures) {
        TRANSLUCENCY_ADAPTIVE_TOPO_FALLBACKS.increment();
        if ("slow".equals(reason)) TRANSLUCENCY_ADAPTIVE_TOPO_SLOW.increment();
        if (CONFIG.diagnostics && TRANSLUCENCY_ADAPTIVE_TOPO_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[TRANSLUCENCY_TOPO] adaptive donor-style fallback active: reason={} elapsed={} us failures={} (future resorts use radix distance until geometry rebuild)", reason, Math.max(0L, elapsedNs) / 1_000L, failures);
        }
    }

    /**
     * Returns before counting when diagnostics are off. That costs nothing in the summary, which
     * only runs with diagnostics on.
     */
    public static void recordTranslucencyDecisionCacheHit() {
        if (!CONFIG.diagnostics) return;
        TRANSLUCENCY_DECISION_CACHE_HITS.increment();
        if (TRANSLUCENCY_DECISION_CACHE_LOGGED.compareAndSet(false, true)) LOGGER.info("[TRANSLUCENCY] same-camera resort-decision cache active across prepass/draw pass");
    }

    /**
     * Same diagnostics gate as the decision cache: hits are counted and logged once only while
     * diagnostics are on.
     */
    public static void recordTopoRelationCacheHit() {
        if (!CONFIG.diagnostics) return;
        TRANSLUCENCY_TOPO_RELATION_CACHE_HITS.increment();
        if (TRANSLUCENCY_TOPO_RELATION_CACHE_LOGGED.compareAndSet(false, true)) LOGGER.info("[TRANSLUCENCY_TOPO] camera-independent visibleThrough relation cache active");
    }

    /**
     * Misses are counted only with diagnostics on, so hit/miss ratios are only meaningful in that
     * mode.
     */
    public static void recordTopoRelationCacheMiss() {
        if (CONFIG.diagnostics) TRANSLUCENCY_TOPO_RELATION_CACHE_MISSES.increment();
    }

    /**
     * Attempts are counted unconditionally. Successes are counted separately in
     * recordInterpolatingSplitSuccess, and rejects are only logged, not counted.
     */
    public static void recordInterpolatingSplitAttempt() {
        TRANSLUCENCY_INTERP_SPLIT_ATTEMPTS.increment();
    }

    /**
     * A null reason is logged under the key "UNKNOWN". No counter is kept, so the log shows each
     * distinct reason once and says nothing about how often it occurred.
     */
    public static void recordInterpolatingSplitReject(String reason, int sourceQuads) {
        if (!CONFIG.diagnostics) return;
        String key = reason == null ? "UNKNOWN" : reason;
        if (TRANSLUCENCY_INTERP_REJECT_LOGGED.add(key)) {
            LOGGER.info("[TRANSLUCENCY_SPLIT] candidate rejected: reason={} sourceQuads={}", key, sourceQuads);
        }
    }

    /**
     * Negative inputs are clamped to zero before accumulating. Comparing the output and source
     * quad totals gives the overall amplification from splitting.
     */
    public static void recordInterpolatingSplitSuccess(int sourceQuads, int outputQuads, int operations, int intersectionVertices, int partitions) {
        TRANSLUCENCY_INTERP_SPLIT_SECTIONS.increment();
        TRANSLUCENCY_INTERP_SPLIT_SOURCE_QUADS.add(Math.max(0, sourceQuads));
        TRANSLUCENCY_INTERP_SPLIT_OUTPUT_QUADS.add(Math.max(0, outputQuads));
        TRANSLUCENCY_INTERP_SPLIT_OPERATIONS.add(Math.max(0, operations));
        TRANSLUCENCY_INTERP_SPLIT_VERTICES.add(Math.max(0, intersectionVertices));
        if (CONFIG.diagnostics && TRANSLUCENCY_INTERP_SPLIT_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[TRANSLUCENCY_SPLIT] interpolating polygon-plane BSP active: sourceQuads={} outputQuads={} splitOps={} intersectionVertices={} partitions={}", sourceQuads, outputQuads, operations, intersectionVertices, partitions);
        }
    }

    /**
     * Counts each worker-side initial index build; the byte size appears in the first sample only.
     */
    public static void recordInitialIndexWorker(long bytes) {
        CONVERGENCE_WORKER_INITIAL.increment();
        if (CONFIG.diagnostics && INITIAL_INDEX_WORKER_LOGGED.compareAndSet(false, true)) LOGGER.info("[TRANSLUCENCY_ASYNC] initial index generation active on chunk-builder worker: sampleBytes={}", bytes);
    }

    /**
     * A warning that is emitted once even with diagnostics off, because it reports a move back to
     * the render thread.
     */
    public static void recordInitialIndexWorkerFallback() {
        CONVERGENCE_WORKER_INITIAL_FALLBACK.increment();
        if (INITIAL_INDEX_FALLBACK_LOGGED.compareAndSet(false, true)) LOGGER.warn("[TRANSLUCENCY_ASYNC] initial index generation fell back to render-thread compatibility path");
    }

    /**
     * Counts uploads skipped because the geometry was unchanged; logged once.
     */
    public static void recordInitialIndexReuse() {
        CONVERGENCE_INDEX_REUSES.increment();
        if (CONFIG.diagnostics && INDEX_REUSE_LOGGED.compareAndSet(false, true)) LOGGER.info("[TRANSLUCENCY_STORAGE] unchanged geometry reused uploaded index allocation");
    }

    /**
     * Counted when a sort is scheduled. recordAsyncSortUploaded counts the ones that reached
     * upload.
     */
    public static void recordAsyncSortScheduled() {
        CONVERGENCE_ASYNC_SORTS.increment();
        if (CONFIG.diagnostics && ASYNC_SORT_LOGGED.compareAndSet(false, true)) LOGGER.info("[TRANSLUCENCY_ASYNC] camera-triggered resort scheduled on chunk-builder worker");
    }

    /**
     * Count only, with no log line.
     */
    public static void recordAsyncSortUploaded() {
        CONVERGENCE_ASYNC_SORT_UPLOADS.increment();
    }

    /**
     * The radius and defer mode in the message are fixed text, not values read from the config.
     */
    public static void recordNearbyZeroFrameSort() {
        PARITY_NEARBY_ZERO_FRAME_SORTS.increment();
        if (CONFIG.diagnostics && NEARBY_ZERO_FRAME_SORT_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[TRANSLUCENCY_ZERO_FRAME] Sodium 0.8.12 nearby sort priority active: radius=25 blocks defer=ZERO_FRAMES");
        }
    }

    /**
     * Calls with zero or negative jobs are ignored. Wait time is clamped at zero and accumulated
     * in nanoseconds, and the sample is logged in microseconds.
     */
    public static void recordNearbyZeroFrameWait(int jobs, long durationNs) {
        if (jobs <= 0) return;
        PARITY_NEARBY_ZERO_FRAME_WAIT_JOBS.add(jobs);
        PARITY_NEARBY_ZERO_FRAME_WAIT_NS.add(Math.max(0L, durationNs));
        if (CONFIG.diagnostics && NEARBY_ZERO_FRAME_WAIT_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[TRANSLUCENCY_ZERO_FRAME] waited for {} nearby sort job(s) before upload; sampleWait={} us", jobs, Math.max(0L, durationNs) / 1_000L);
        }
    }

    /**
     * Count only, with no log line.
     */
    public static void recordNearbyZeroFrameUpload() {
        PARITY_NEARBY_ZERO_FRAME_UPLOADS.increment();
    }

    /**
     * Warned about once regardless of diagnostics; every occurrence is counted.
     */
    public static void recordNearbyZeroFramePrepassFallback() {
        PARITY_NEARBY_ZERO_FRAME_PREPASS_FALLBACKS.increment();
        if (NEARBY_ZERO_FRAME_PREPASS_FALLBACK_LOGGED.compareAndSet(false, true)) {
            LOGGER.warn("[TRANSLUCENCY_ZERO_FRAME] camera pre-pass failed open once; draw-time resort path retained");
        }
    }

    /**
     * Calls with zero or negative sections are ignored. Negative flag counts are clamped to zero.
     */
    public static void recordImmediatePresentation(int sections, int flags) {
        if (sections <= 0) return;
        PARITY_IMMEDIATE_PRESENT_SECTIONS.add(sections);
        PARITY_IMMEDIATE_PRESENT_FLAGS.add(Math.max(0, flags));
        if (CONFIG.diagnostics && IMMEDIATE_PRESENTATION_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[IMMEDIATE_PRESENTATION] 0.8.12 post-graph render-list extension active: sections={} newFlags={}", sections, flags);
        }
    }

    /**
     * Counted on every coalesced request; logged once with diagnostics on.
     */
    public static void recordAsyncSortCoalesced() {
        HARDENING_ASYNC_SORT_COALESCED.increment();
        if (CONFIG.diagnostics && ASYNC_COALESCE_LOGGED.compareAndSet(false, true)) LOGGER.info("[TRANSLUCENCY_ASYNC] obsolete camera-sort requests are being coalesced");
    }

    /**
     * Count only, with no log line.
     */
    public static void recordAsyncSortStaleSuppressed() {
        HARDENING_ASYNC_SORT_STALE.increment();
    }

    /**
     * Counted each time a sort is held back; logged once with diagnostics on.
     */
    public static void recordAsyncSortBackpressure() {
        HARDENING_ASYNC_SORT_BACKPRESSURE.increment();
        if (CONFIG.diagnostics && ASYNC_BACKPRESSURE_LOGGED.compareAndSet(false, true)) LOGGER.info("[TRANSLUCENCY_ASYNC] worker-sort backpressure active; stale order retained until capacity is available");
    }

    /**
     * Each reuse of the topology scratch arrays is counted; the first one is logged.
     */
    public static void recordTopologyScratchReuse() {
        HARDENING_TOPO_SCRATCH_REUSES.increment();
        if (CONFIG.diagnostics && TOPO_SCRATCH_LOGGED.compareAndSet(false, true)) LOGGER.info("[TRANSLUCENCY_TOPO] per-worker scratch-array reuse active");
    }

    /**
     * Each reuse of the radix histogram and swap buffers is counted; the first one is logged.
     */
    public static void recordRadixScratchReuse() {
        HARDENING_RADIX_SCRATCH_REUSES.increment();
        if (CONFIG.diagnostics && RADIX_SCRATCH_LOGGED.compareAndSet(false, true)) LOGGER.info("[RADIX_SORT] per-worker histogram/swap-buffer reuse active");
    }

    /**
     * Each reuse of the distance-fallback scratch is counted; the first one is logged.
     */
    public static void recordDistanceScratchReuse() {
        HARDENING_DISTANCE_SCRATCH_REUSES.increment();
        if (CONFIG.diagnostics && DISTANCE_SCRATCH_LOGGED.compareAndSet(false, true)) LOGGER.info("[TRANSLUCENCY] distance-fallback order/key scratch reuse active");
    }

    /**
     * Capacity is in quads and size in bytes; both appear only in the first sample line.
     */
    public static void recordSharedIndexBuild(int capacity, long bytes) {
        CONVERGENCE_SHARED_INDEX_BUILDS.increment();
        if (CONFIG.diagnostics && SHARED_INDEX_LOGGED.compareAndSet(false, true)) LOGGER.info("[TRANSLUCENCY_SHARED] region-shared ANY_ORDER index allocation active: quadCapacity={} bytes={}", capacity, bytes);
    }

    /**
     * The first failure's reason is always warned about, even with diagnostics off. Later reasons
     * are only counted.
     */
    public static void recordTranslucencyAnalysisFailure(String reason) {
        TRANSLUCENCY_ANALYSIS_FAILURES.increment();
        if (TRANSLUCENCY_ANALYSIS_FAILURE_LOGGED.compareAndSet(false, true)) {
            LOGGER.warn("[TRANSLUCENCY] geometry analysis fallback: {}", reason);
        }
    }

    /**
     * The initial-uploads counter grows by the section count, not by one. A batch of 8 initial
     * sections adds 8. Bytes accumulate for every upload, and arenaChanged only appears in the
     * first sample.
     */
    public static void recordTranslucencyIndexUpload(boolean initial, int sections, long bytes, boolean arenaChanged) {
        if (initial) TRANSLUCENCY_INITIAL_UPLOADS.add(sections);
        TRANSLUCENCY_INDEX_BYTES.add(bytes);
        if (CONFIG.diagnostics && TRANSLUCENCY_UPLOAD_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[TRANSLUCENCY] dedicated index arena active: initial={} sections={} bytes={} arenaChanged={}", initial, sections, bytes, arenaChanged);
        }
    }

    /**
     * Crossings accumulate across every resort. The summary reports the plane-crossings total next
     * to the resort count.
     */
    public static void recordTranslucencyResort(TranslucentSectionData.SortType type, String reason, int crossings) {
        TRANSLUCENCY_RESORTS.increment();
        TRANSLUCENCY_PLANE_CROSSINGS.add(crossings);
        if (CONFIG.diagnostics && TRANSLUCENCY_RESORT_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[TRANSLUCENCY] dynamic resort active: type={} reason={} partitionCrossings={}", type, reason, crossings);
        }
    }

    /**
     * Every batch is counted. The sample line waits for a batch with at least one command, so
     * empty batches never use up the marker.
     */
    public static void recordTranslucencyDrawBatch(int commands) {
        TRANSLUCENCY_DRAW_BATCHES.increment();
        if (CONFIG.diagnostics && commands > 0 && TRANSLUCENCY_DRAW_LOGGED.compareAndSet(false, true)) {
            LOGGER.info("[TRANSLUCENCY] indexed terrain draw path active: sampleSectionCommands={}", commands);
        }
    }

    /**
     * Log-only marker pair with no counters. Seeing BEGIN without COMPLETE in the log means the
     * first tessellation creation never finished.
     */
    public static void recordIndexedTessellationCreateBegin() {
        if (CONFIG.diagnostics && TRANSLUCENCY_TESS_BEGIN_LOGGED.compareAndSet(false, true)) LOGGER.info("[TRANSLUCENCY] indexed tessellation create BEGIN");
    }

    /**
     * Logs the first completed indexed tessellation creation, paired with the BEGIN line above.
     */
    public static void recordIndexedTessellationCreateComplete() {
        if (CONFIG.diagnostics && TRANSLUCENCY_TESS_END_LOGGED.compareAndSet(false, true)) LOGGER.info("[TRANSLUCENCY] indexed tessellation create COMPLETE");
    }

    /**
     * Warned about once regardless of diagnostics; every fallback is counted.
     */
    public static void recordTranslucencyFallback(String reason) {
        TRANSLUCENCY_FALLBACKS.increment();
        if (TRANSLUCENCY_FALLBACK_LOGGED.compareAndSet(false, true)) {
            LOGGER.warn("[TRANSLUCENCY] falling back to stock shared-index path: reason={}", reason);
        }
    }

    /**
     * Double-checked interval gate. A volatile read lets most calls leave without locking, and the
     * check is repeated under the lock so that two threads passing the first check produce only
     * one summary.
     */
    private static void maybePeriodicDiagnostics() {
        if (!CONFIG.diagnostics || !CONFIG.periodicDiagnostics) return;
        long now = System.nanoTime();
        long next = nextPeriodicLog;
        // Fast path: no lock is taken before the deadline.
        if (now < next) return;
        synchronized (SodiumBackportPatch.class) {
            // Another thread may already have printed this interval's summary and moved the
            // deadline.
            if (now < nextPeriodicLog) return;
            // The next deadline is measured from now rather than from the old deadline, so late
            // calls push the schedule back instead of causing catch-up bursts. The long literal
            // keeps the multiplication in long arithmetic: 30 seconds becomes 30_000_000_000 ns.
            nextPeriodicLog = now + CONFIG.periodicDiagnosticsSeconds * 1_000_000_000L;
            // Each sum is read separately while other threads may still be adding, so the figures
            // in one summary are not from one single instant.
            long before = COMMANDS_BEFORE.sum();
            long after = COMMANDS_AFTER.sum();
            // Copying the volatile field into a local ensures the null check and the snapshot call
            // use the same object.
            FrameTimeStatistics stats = frameTimeStatistics;
            FrameTimeStatistics.Snapshot ft = stats != null ? stats.snapshot() : FrameTimeStatistics.Snapshot.EMPTY;
            // The placeholders are matched to the arguments by position, so adding or moving a
            // counter means editing the label list and the argument list together. Index bytes are
            // printed in KiB, and frame times are divided by 1e6 as doubles, so 16_666_667 ns
            // prints as 16.666667 ms.
            LOGGER.info("[SUMMARY] draws={}->{} cache(hit/miss/inv)={}/{}/{} arena(resize/reuse/compact/recycle/evict)={}/{}/{}/{}/{} scheduler(frames/jobs/important)={}/{}/{} estimators(job/upload)={}/{} lists(region/section)={}/{} visibility(traversals/nodes/leaf/visible/add/remove)={}/{}/{}/{}/{}/{} translucency(sections/quads/any/bsp/staticNormal/staticTopo/staticTri/dynTopo/distance/parts/init/resorts/crossings/indexKiB/drawBatches/fallbacks/failures/topoCycles/splitQuads/runtimeDistance/topoEdgeTests/interpAttempts/interpSections/interpSource/interpOutput/interpOps/interpVerts)={}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{} convergence(workerInit/workerFallback/asyncSort/asyncUpload/indexReuse/sharedBuild)={}/{}/{}/{}/{}/{} hardening(coalesced/stale/backpressure/topoScratch/radixScratch/distanceScratch/zeroTimeout/missingJobState/transFuse/stagingWaitFallback/stagingReflect/arenaReflect/schedulerReflect)={}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{}/{} parity(zeroSort/zeroWaitJobs/zeroUpload/prepassFallback/immediateSections/immediateFlags)={}/{}/{}/{}/{}/{} particles={} radix(batches/items)={}/{} stagingFences={} frameMs(p50/p98/p99.5,n)={}/{}/{},{}",
                    before, after, CACHE_HITS.sum(), CACHE_MISSES.sum(), CACHE_INVALIDATIONS.sum(),
                    ARENA_RESIZES.sum(), ARENA_REUSES.sum(), ARENA_COMPACTIONS.sum(), ARENA_RECYCLE_RELEASES.sum(), ARENA_POOL_EVICTIONS.sum(),
                    SCHEDULER_FRAMES.sum(), SCHEDULER_DEFERRED_TASKS.sum(), IMPORTANT_DEFERRED.sum(),
                    ESTIMATOR_SAMPLES.sum(), UPLOAD_SAMPLES.sum(),
                    REGION_LIST_SORTS.sum(), SECTION_LIST_SORTS.sum(),
                    VISIBILITY_TREE_TRAVERSALS.sum(), VISIBILITY_TREE_NODES.sum(), VISIBILITY_TREE_LEAF_TESTS.sum(), VISIBILITY_TREE_VISIBLE.sum(), VISIBILITY_TREE_ADDS.sum(), VISIBILITY_TREE_REMOVES.sum(),
                    TRANSLUCENCY_SECTIONS.sum(), TRANSLUCENCY_QUADS.sum(), TRANSLUCENCY_ANY.sum(), TRANSLUCENCY_BSP.sum(), TRANSLUCENCY_STATIC_NORMAL.sum(), TRANSLUCENCY_STATIC_TOPO.sum(), TRANSLUCENCY_STATIC_TRIANGLE_TOPO.sum(), TRANSLUCENCY_DYNAMIC_TOPO.sum(), TRANSLUCENCY_DISTANCE.sum(), TRANSLUCENCY_BSP_PARTITIONS.sum(), TRANSLUCENCY_INITIAL_UPLOADS.sum(), TRANSLUCENCY_RESORTS.sum(), TRANSLUCENCY_PLANE_CROSSINGS.sum(), TRANSLUCENCY_INDEX_BYTES.sum() / 1024L, TRANSLUCENCY_DRAW_BATCHES.sum(), TRANSLUCENCY_FALLBACKS.sum(), TRANSLUCENCY_ANALYSIS_FAILURES.sum(), TRANSLUCENCY_TOPO_CYCLES.sum(), TRANSLUCENCY_TRIANGLE_SPLIT_QUADS.sum(), TRANSLUCENCY_RUNTIME_DISTANCE_FALLBACKS.sum(), TRANSLUCENCY_TOPO_EDGE_TESTS.sum(),
                    TRANSLUCENCY_INTERP_SPLIT_ATTEMPTS.sum(), TRANSLUCENCY_INTERP_SPLIT_SECTIONS.sum(), TRANSLUCENCY_INTERP_SPLIT_SOURCE_QUADS.sum(), TRANSLUCENCY_INTERP_SPLIT_OUTPUT_QUADS.sum(), TRANSLUCENCY_INTERP_SPLIT_OPERATIONS.sum(), TRANSLUCENCY_INTERP_SPLIT_VERTICES.sum(),
                    CONVERGENCE_WORKER_INITIAL.sum(), CONVERGENCE_WORKER_INITIAL_FALLBACK.sum(), CONVERGENCE_ASYNC_SORTS.sum(), CONVERGENCE_ASYNC_SORT_UPLOADS.sum(), CONVERGENCE_INDEX_REUSES.sum(), CONVERGENCE_SHARED_INDEX_BUILDS.sum(),
                    HARDENING_ASYNC_SORT_COALESCED.sum(), HARDENING_ASYNC_SORT_STALE.sum(), HARDENING_ASYNC_SORT_BACKPRESSURE.sum(), HARDENING_TOPO_SCRATCH_REUSES.sum(), HARDENING_RADIX_SCRATCH_REUSES.sum(), HARDENING_DISTANCE_SCRATCH_REUSES.sum(), HARDENING_ZERO_FRAME_WAIT_TIMEOUTS.sum(), HARDENING_ZERO_FRAME_MISSING_STATE.sum(), HARDENING_TRANSLUCENCY_RUNTIME_FUSES.sum(), HARDENING_STAGING_WAIT_FALLBACKS.sum(), HARDENING_STAGING_REFLECTION_FALLBACKS.sum(), HARDENING_ARENA_REFLECTION_FALLBACKS.sum(), HARDENING_SCHEDULER_REFLECTION_FALLBACKS.sum(),
                    PARITY_NEARBY_ZERO_FRAME_SORTS.sum(), PARITY_NEARBY_ZERO_FRAME_WAIT_JOBS.sum(), PARITY_NEARBY_ZERO_FRAME_UPLOADS.sum(), PARITY_NEARBY_ZERO_FRAME_PREPASS_FALLBACKS.sum(), PARITY_IMMEDIATE_PRESENT_SECTIONS.sum(), PARITY_IMMEDIATE_PRESENT_FLAGS.sum(),
                    PARTICLE_QUADS.sum(),
                    RADIX_SORT_BATCHES.sum(), RADIX_SORT_ITEMS.sum(), STAGING_FENCES_DRAINED.sum(),
                    ft.p50() / 1_000_000.0, ft.p98() / 1_000_000.0, ft.p995() / 1_000_000.0, ft.samples());
            // Adaptive-topology and cache counters are printed on a separate second line, under
            // the same lock and interval as the main summary.
            LOGGER.info("[SUMMARY_TOPO_OPT] adaptiveFallbacks={} slowFallbacks={} decisionCacheHits={} relationCache(hit/miss)={}/{}",
                    TRANSLUCENCY_ADAPTIVE_TOPO_FALLBACKS.sum(), TRANSLUCENCY_ADAPTIVE_TOPO_SLOW.sum(),
                    TRANSLUCENCY_DECISION_CACHE_HITS.sum(), TRANSLUCENCY_TOPO_RELATION_CACHE_HITS.sum(), TRANSLUCENCY_TOPO_RELATION_CACHE_MISSES.sum());
        }
    }
}
