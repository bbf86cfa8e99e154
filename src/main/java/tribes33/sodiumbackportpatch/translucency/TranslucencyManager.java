/*
 * Manages per-section translucent index buffers for a chunk renderer. It installs the index data
 * that chunk builds produce, decides each frame which sorted sections need a new order for the
 * camera, and either sorts them on the calling thread or hands them to the registered
 * chunk-builder worker. Asynchronous sorts go from scheduleSort through tryStartSort to a worker
 * task, and completeSortRequest parks the result in a completed queue until flushCompletedSorts
 * uploads it into the region's index arena. Static maps keyed by section track the newest
 * requested sort, the one running and the one whose output is queued; sequence numbers and a
 * worker generation discard stale results. Sections whose quads may be drawn in any order share
 * one region-wide index buffer instead of per-section buffers.
 */
package tribes33.sodiumbackportpatch.translucency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import me.jellysquid.mods.sodium.client.gl.arena.GlBufferArena;
import me.jellysquid.mods.sodium.client.gl.arena.GlBufferSegment;
import me.jellysquid.mods.sodium.client.gl.arena.PendingUpload;
import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.SharedQuadIndexBuffer;
import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder;
import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkJob;
import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkJobResult;
import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkJobTyped;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataUnsafe;
import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import me.jellysquid.mods.sodium.client.render.chunk.lists.SortedRenderLists;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.render.viewport.CameraTransform;
import me.jellysquid.mods.sodium.client.util.NativeBuffer;
import me.jellysquid.mods.sodium.client.util.iterator.ByteIterator;
import me.jellysquid.mods.sodium.client.util.iterator.ReversibleObjectArrayIterator;

import tribes33.sodiumbackportpatch.ArenaContext;
import tribes33.sodiumbackportpatch.SodiumBackportPatch;
import tribes33.sodiumbackportpatch.api.BackportIndexedRegionResources;
import tribes33.sodiumbackportpatch.api.BackportRegionCache;
import tribes33.sodiumbackportpatch.api.BackportTaskState;
import tribes33.sodiumbackportpatch.api.BackportTranslucentOutput;
import tribes33.sodiumbackportpatch.api.BackportTranslucentSection;
import tribes33.sodiumbackportpatch.api.BackportTranslucentStorage;
import tribes33.sodiumbackportpatch.scheduling.BackportSortCollector;
import tribes33.sodiumbackportpatch.scheduling.SchedulerState;

/**
 * All state is static, so every region and every worker callback shares one set of maps and
 * queues. The lifecycle lock orders generation changes against the start and completion of sorts.
 */
public final class TranslucencyManager {
    private TranslucencyManager() {}

    /**
     * Last camera position seen by prepareRegion. uploadInitial reads it when a build output
     * arrives without a worker-sorted index buffer. Each coordinate is a separate volatile, so a
     * snapshot reads three independent values.
     */
    public static final class CameraState {
        private static volatile double x;
        private static volatile double y;
        private static volatile double z;

        /**
         * Called from prepareRegion with the camera's integer part plus its fraction.
         */
        public static void set(double nx, double ny, double nz) {
            x = nx; y = ny; z = nz;
        }

        public static Snapshot snapshot() {
            return new Snapshot(x, y, z);
        }

        public record Snapshot(double x, double y, double z) {}
    }

    /**
     * Volatile so scheduleSort can read them without the lock. Both are null while no worker is
     * registered, and then every sort request falls back to a synchronous sort.
     */
    private static volatile ChunkBuilder workerBuilder;
    private static volatile SchedulerState workerScheduler;
    /**
     * Incremented on every builder swap and on unregister. Each request captures the value, and a
     * mismatch later makes tryStartSort drop the request and completeSortRequest only free its
     * output.
     */
    private static final AtomicLong WORKER_GENERATION = new AtomicLong();
    /**
     * Held while a sort starts or completes and while the maps are reset, so a reset cannot
     * interleave with a claim on RUNNING_SORTS or SORTS_IN_FLIGHT.
     */
    private static final Object WORKER_LIFECYCLE_LOCK = new Object();

    /**
     * At most one instance per section sits in PENDING_SORTS. It freezes the camera and section
     * data the sort was asked for, and its sequence tells its output apart from outputs of older
     * or newer requests.
     */
    private static final class PendingSortRequest {
        final RenderSection section;
        final TranslucentSectionData data;
        final double cameraX;
        final double cameraY;
        final double cameraZ;
        final TranslucentSectionData.ResortDecision decision;
        final long sequence;
        final long workerGeneration;
        /**
         * These three fields change after the request is already visible to other threads.
         * scheduleSort upgrades importance and swaps the collector, and tryStartSort stores the
         * job, so volatile makes those writes visible to other threads.
         */
        volatile boolean important;
        volatile BackportSortCollector zeroFrameCollector;
        volatile ChunkJob job;

        PendingSortRequest(RenderSection section,
                           TranslucentSectionData data,
                           double cameraX,
                           double cameraY,
                           double cameraZ,
                           TranslucentSectionData.ResortDecision decision,
                           long sequence,
                           long workerGeneration,
                           boolean important,
                           BackportSortCollector zeroFrameCollector) {
            this.section = section;
            this.data = data;
            this.cameraX = cameraX;
            this.cameraY = cameraY;
            this.cameraZ = cameraZ;
            this.decision = decision;
            this.sequence = sequence;
            this.workerGeneration = workerGeneration;
            this.important = important;
            this.zeroFrameCollector = zeroFrameCollector;
        }

        /**
         * True only for the same data object and bit-identical camera coordinates. Any camera
         * movement, however small, counts as a new target. Example: 0.0 and -0.0 differ here,
         * while two NaN values compare equal.
         */
        boolean sameTarget(TranslucentSectionData newData, double x, double y, double z) {
            return this.data == newData
                    && Double.doubleToLongBits(this.cameraX) == Double.doubleToLongBits(x)
                    && Double.doubleToLongBits(this.cameraY) == Double.doubleToLongBits(y)
                    && Double.doubleToLongBits(this.cameraZ) == Double.doubleToLongBits(z);
        }
    }

    /**
     * Strictly increasing, so a newer request for a section always carries a larger number than
     * the one it replaces.
     */
    private static final AtomicLong SORT_SEQUENCE = new AtomicLong();
    /**
     * Number of worker tasks scheduled and not yet completed. It is compared against
     * maxAsyncSortsInFlight for non-important requests, and every decrement is clamped at zero.
     */
    private static final AtomicInteger SORTS_IN_FLIGHT = new AtomicInteger();
    /**
     * Newest requested sort per section; an output is uploaded only if its sequence still matches
     * the entry here.
     */
    private static final ConcurrentHashMap<RenderSection, PendingSortRequest> PENDING_SORTS = new ConcurrentHashMap<>();
    /**
     * Sequence of the sort currently running on a worker per section; it limits each section to
     * one running sort.
     */
    private static final ConcurrentHashMap<RenderSection, Long> RUNNING_SORTS = new ConcurrentHashMap<>();
    /**
     * Sequence whose finished output sits in a completed queue waiting for upload, so tryStartSort
     * does not run the same request twice.
     */
    private static final ConcurrentHashMap<RenderSection, Long> READY_SORTS = new ConcurrentHashMap<>();
    /**
     * Outputs of important sorts; flushCompletedSorts uploads all of them regardless of budget.
     * Each queued output owns its native index buffer.
     */
    private static final ConcurrentLinkedQueue<BackportSortTask.Output> COMPLETED_IMMEDIATE_SORTS = new ConcurrentLinkedQueue<>();
    /**
     * Outputs of ordinary sorts, uploaded by flushCompletedSorts within its byte and time budgets.
     */
    private static final ConcurrentLinkedQueue<BackportSortTask.Output> COMPLETED_SORTS = new ConcurrentLinkedQueue<>();

    /**
     * Registering the builder that is already current only swaps the scheduler and keeps all
     * in-flight state. A different builder starts a new generation with empty maps and queues.
     */
    public static void registerWorkerScheduler(ChunkBuilder builder, SchedulerState scheduler) {
        synchronized (WORKER_LIFECYCLE_LOCK) {
            if (TranslucencyManager.workerBuilder == builder) {
                TranslucencyManager.workerScheduler = scheduler;
                return;
            }
            // Bumping the generation first means callbacks from the old builder's tasks see a
            // mismatch and only free their buffers, leaving the freshly cleared maps untouched.
            WORKER_GENERATION.incrementAndGet();
            drainDetachedOutputs();
            PENDING_SORTS.clear();
            RUNNING_SORTS.clear();
            READY_SORTS.clear();
            SORTS_IN_FLIGHT.set(0);
            TranslucencyManager.workerBuilder = builder;
            TranslucencyManager.workerScheduler = scheduler;
        }
    }

    /**
     * A call for a builder that is no longer current does nothing, so a late unregister from a
     * replaced builder cannot clear the newer builder's state.
     */
    public static void unregisterWorkerScheduler(ChunkBuilder builder) {
        synchronized (WORKER_LIFECYCLE_LOCK) {
            if (TranslucencyManager.workerBuilder != builder) {
                return;
            }
            WORKER_GENERATION.incrementAndGet();
            TranslucencyManager.workerBuilder = null;
            TranslucencyManager.workerScheduler = null;
            drainDetachedOutputs();
            PENDING_SORTS.clear();
            RUNNING_SORTS.clear();
            READY_SORTS.clear();
            SORTS_IN_FLIGHT.set(0);
        }
    }

    /**
     * Unlike unregister, this neither bumps the generation nor clears RUNNING_SORTS or the
     * in-flight count. Running tasks still complete, and completeSortRequest releases their claims
     * and frees their output while translucency is reported disabled.
     */
    public static void disableRuntimeState() {
        synchronized (WORKER_LIFECYCLE_LOCK) {
            PENDING_SORTS.clear();
            READY_SORTS.clear();
            drainDetachedOutputs();
        }
    }

    /**
     * Outputs left in the completed queues own native buffers that nobody will upload any more, so
     * they are freed rather than just dropped.
     */
    private static void drainDetachedOutputs() {
        BackportSortTask.Output output;
        while ((output = COMPLETED_IMMEDIATE_SORTS.poll()) != null) {
            output.sort().buffer().free();
        }
        while ((output = COMPLETED_SORTS.poll()) != null) {
            output.sort().buffer().free();
        }
    }

    /**
     * A sort already running for the section keeps its claim; when it completes it finds no
     * pending request, and its output is freed as stale.
     */
    public static void forgetSection(RenderSection section) {
        if (section == null) {
            return;
        }
        synchronized (WORKER_LIFECYCLE_LOCK) {
            PENDING_SORTS.remove(section);
            READY_SORTS.remove(section);
        }
    }

    /**
     * One index buffer waiting for arena upload. The buffer stays owned by whoever holds the list
     * until upload() takes it over and frees it.
     */
    private record PendingIndex(RenderSection section,
                                TranslucentSectionData data,
                                NativeBuffer buffer,
                                PendingUpload upload,
                                TranslucentSectionData.ResortDecision decision) {
    }

    /**
     * Installs freshly built translucent data on each section of one region. Compatible sections
     * keep their uploaded index, order-free sections join the shared index, and sorted sections
     * get a new per-section index uploaded in one batch.
     */
    public static void uploadInitial(CommandList commandList, RenderRegion region, Collection<ChunkBuildOutput> results) {
        if (!SodiumBackportPatch.isModernTranslucencyEnabled()) {
            return;
        }
        // Storage is created only when at least one result carries translucent data. If every
        // result has none, the loop below still updates each section's data but does no GPU work.
        SectionRenderDataStorage storage = region.getStorage(DefaultTerrainRenderPasses.TRANSLUCENT);
        if (storage == null) {
            boolean hasTranslucency = false;
            for (ChunkBuildOutput result : results) {
                if (((BackportTranslucentOutput) result).sodiumModernBackport$getTranslucentData() != null) {
                    hasTranslucency = true;
                    break;
                }
            }
            if (hasTranslucency) {
                storage = region.createStorage(DefaultTerrainRenderPasses.TRANSLUCENT);
            }
        }
        List<PendingIndex> pending = new ArrayList<>();
        boolean pendingHandedToUpload = false;
        try {
            for (ChunkBuildOutput result : results) {
                TranslucentSectionData data = ((BackportTranslucentOutput) result).sodiumModernBackport$getTranslucentData();
                BackportTranslucentSection sectionExt = (BackportTranslucentSection) result.render;
                TranslucentSectionData previous = sectionExt.sodiumModernBackport$getTranslucentData();
                // The section's data is replaced before the storage check, so the section reflects
                // the latest build even when the region has no translucent storage.
                sectionExt.sodiumModernBackport$setTranslucentData(data);
                if (storage == null) {
                    continue;
                }
                BackportTranslucentStorage ext = (BackportTranslucentStorage) storage;

                int sectionIndex = result.render.getSectionIndex();
                // No translucent data means the section no longer needs a per-section index or a
                // share of the shared index.
                if (data == null) {
                    ext.sodiumModernBackport$removeIndexAllocation(sectionIndex);
                    ext.sodiumModernBackport$setSharedIndexUsage(sectionIndex, 0);
                    continue;
                }
                BackportTranslucentOutput resultExt = (BackportTranslucentOutput) result;

                // When the new data can use the old index layout, the index already in the arena
                // may be kept instead of uploaded again.
                if (data.isIndexCompatibleWith(previous)) {
                    // When the build did not reuse the uploaded index, the new data takes over the
                    // previous sort state instead of starting from none.
                    if (!resultExt.sodiumModernBackport$isReusingUploadedIndexData()) {
                        data.inheritSortStateFrom(previous);
                    }
                    boolean reused = false;
                    // An order-free section is reused when a shared allocation exists. A sorted
                    // section is reused when its own allocation exists and holds exactly as many
                    // elements as the new data.
                    if (data.sortType() == TranslucentSectionData.SortType.ANY_ORDER) {
                        ext.sodiumModernBackport$setSharedIndexUsage(sectionIndex, data.quadCount());
                        reused = ext.sodiumModernBackport$getSharedIndexAllocation() != null;
                    } else {
                        reused = ext.sodiumModernBackport$getIndexAllocation(sectionIndex) != null
                                && ext.sodiumModernBackport$getIndexElementCount(sectionIndex) == data.elementCount();
                    }
                    if (reused) {
                        // The worker may have sorted a buffer that is no longer needed. It is
                        // freed and the reference cleared so nothing frees or uploads it a second
                        // time.
                        NativeBuffer unusedWorkerIndex = resultExt.sodiumModernBackport$getInitialIndexBuffer();
                        if (unusedWorkerIndex != null) {
                            unusedWorkerIndex.free();
                            resultExt.sodiumModernBackport$setInitialIndexBuffer(null);
                        }
                        SodiumBackportPatch.recordInitialIndexReuse();
                        continue;
                    }
                }

                // Order-free sections only register their quad count; updateSharedIndex below
                // builds or grows the shared buffer to fit.
                if (data.sortType() == TranslucentSectionData.SortType.ANY_ORDER) {
                    ext.sodiumModernBackport$setSharedIndexUsage(sectionIndex, data.quadCount());
                    continue;
                }
                // A sorted section stops counting toward the shared index capacity.
                ext.sodiumModernBackport$setSharedIndexUsage(sectionIndex, 0);

                // The worker's pre-sorted buffer is preferred. Clearing the reference on the
                // output moves ownership into this method.
                NativeBuffer buffer = resultExt.sodiumModernBackport$getInitialIndexBuffer();
                if (buffer != null) {
                    resultExt.sodiumModernBackport$setInitialIndexBuffer(null);
                } else {
                    // Without a worker buffer, the data is sorted here using the last camera
                    // position recorded by prepareRegion.
                    CameraState.Snapshot camera = CameraState.snapshot();
                    buffer = data.createIndexBuffer(
                            camera.x(), camera.y(), camera.z(),
                            result.render.getOriginX(), result.render.getOriginY(), result.render.getOriginZ()
                    );
                    SodiumBackportPatch.recordInitialIndexWorkerFallback();
                }
                // The buffer is not in the list yet, so the finally block would not see it; if
                // adding fails it is freed here before rethrowing.
                try {
                    pending.add(new PendingIndex(
                            result.render,
                            data,
                            buffer,
                            new PendingUpload(buffer),
                            new TranslucentSectionData.ResortDecision(true, 0, "initial")
                    ));
                } catch (Throwable t) {
                    buffer.free();
                    throw t;
                }
            }

            // Storage can only be null here if every result had no translucent data, so nothing
            // was added to the pending list.
            if (storage == null) {
                return;
            }

            // The shared index is updated before the per-section upload. When only the shared
            // index changed, clearing the translucent batch still forces the draw batch to be
            // rebuilt.
            boolean sharedChanged = updateSharedIndex(commandList, region, storage);
            if (!pending.isEmpty()) {
                // The flag is set before the call because upload frees every pending buffer on all
                // paths; freeing them again in finally would double free.
                pendingHandedToUpload = true;
                upload(commandList, region, storage, pending, true);
            } else if (sharedChanged) {
                ((BackportRegionCache) region).sodiumModernBackport$clearBatch(DefaultTerrainRenderPasses.TRANSLUCENT);
            }
        } finally {
            // Reached with the flag unset only when upload was never called, for example after an
            // exception in the loop.
            if (!pendingHandedToUpload) {
                for (PendingIndex p : pending) {
                    p.buffer.free();
                }
            }
        }
    }

    /**
     * Prepares one region's translucent indices for drawing with the current camera. It returns
     * false when a section with translucent geometry has no index data or allocation, recording a
     * fallback, and true otherwise.
     */
    public static boolean prepareRegion(CommandList commandList, RenderRegion region, SectionRenderDataStorage storage,
                                        ChunkRenderList renderList, CameraTransform camera) {
        if (!SodiumBackportPatch.isModernTranslucencyEnabled()) {
            return false;
        }
        BackportTranslucentStorage extStorage = (BackportTranslucentStorage) storage;
        List<PendingIndex> pending = new ArrayList<>();
        boolean pendingHandedToUpload = false;
        try {
            // Camera position rebuilt from integer and fractional parts, e.g. intX 100 and fracX
            // 0.25 give 100.25.
            double cameraX = camera.intX + camera.fracX;
            double cameraY = camera.intY + camera.fracY;
            double cameraZ = camera.intZ + camera.fracZ;
            CameraState.set(cameraX, cameraY, cameraZ);

            ByteIterator iterator = renderList.sectionsWithGeometryIterator(true);
            // A null iterator means the region has no sections with geometry, so there is nothing
            // to prepare.
            if (iterator == null) {
                return true;
            }

            while (iterator.hasNext()) {
                int sectionIndex = iterator.nextByteAsInt();
                RenderSection section = region.getSection(sectionIndex);
                if (section == null) {
                    continue;
                }
                long translucentMesh = storage.getDataPointer(sectionIndex);
                // A zero slice mask means this section has no translucent geometry in the storage.
                if (SectionRenderDataUnsafe.getSliceMask(translucentMesh) == 0) {
                    continue;
                }

                TranslucentSectionData data = ((BackportTranslucentSection) section).sodiumModernBackport$getTranslucentData();
                // Returning false abandons the whole region; any buffers already sorted in this
                // call are freed by the finally block.
                if (data == null) {
                    SodiumBackportPatch.recordTranslucencyFallback("missing-index-data(section=" + sectionIndex + ",data=false)");
                    return false;
                }

                if (data.sortType() == TranslucentSectionData.SortType.ANY_ORDER) {
                    // An order-free section needs nothing when it already uses an existing shared
                    // allocation. Otherwise it registers its quad count so updateSharedIndex
                    // builds the shared buffer during this call.
                    if (extStorage.sodiumModernBackport$isUsingSharedIndex(sectionIndex)
                            && extStorage.sodiumModernBackport$getSharedIndexAllocation() != null) {
                        continue;
                    }
                    extStorage.sodiumModernBackport$setSharedIndexUsage(sectionIndex, data.quadCount());
                    continue;
                }

                // Sorted sections must already hold an index allocation made by uploadInitial.
                GlBufferSegment indexAllocation = extStorage.sodiumModernBackport$getIndexAllocation(sectionIndex);
                if (indexAllocation == null) {
                    SodiumBackportPatch.recordTranslucencyFallback("missing-index-data(section=" + sectionIndex
                            + ",data=true,allocation=false)");
                    return false;
                }

                // The configured fallback resort distance is passed to shouldResort, which decides
                // whether the existing order is still good enough.
                TranslucentSectionData.ResortDecision decision = data.shouldResort(
                        cameraX, cameraY, cameraZ,
                        section.getOriginX(), section.getOriginY(), section.getOriginZ(),
                        SodiumBackportPatch.CONFIG.translucencyFallbackResortDistance
                );
                if (!decision.needed()) {
                    continue;
                }
                // Sort synchronously when no worker can take the job
                if (!scheduleSort(section, data, cameraX, cameraY, cameraZ, decision, false, null)) {
                    // scheduleSort also returns true when the job is deferred by backpressure or a
                    // sort is already running, so only a real refusal leads here. The buffer is
                    // then sorted with this frame's camera and uploaded below in this same call.
                    NativeBuffer buffer = data.createIndexBuffer(
                            cameraX, cameraY, cameraZ, section.getOriginX(), section.getOriginY(), section.getOriginZ()
                    );
                    try {
                        pending.add(new PendingIndex(
                                section,
                                data,
                                buffer,
                                new PendingUpload(buffer),
                                decision
                        ));
                    } catch (Throwable t) {
                        buffer.free();
                        throw t;
                    }
                }
            }

            // Same ordering as in uploadInitial: the shared index first, then the per-section
            // uploads or a batch reset.
            boolean sharedChanged = updateSharedIndex(commandList, region, storage);
            if (!pending.isEmpty()) {
                pendingHandedToUpload = true;
                upload(commandList, region, storage, pending, false);
            } else if (sharedChanged) {
                ((BackportRegionCache) region).sodiumModernBackport$clearBatch(DefaultTerrainRenderPasses.TRANSLUCENT);
            }
            return true;
        } finally {
            if (!pendingHandedToUpload) {
                for (PendingIndex p : pending) {
                    p.buffer.free();
                }
            }
        }
    }

    /**
     * Walks every visible render list before drawing and requests worker sorts for sorted sections
     * that need one. The returned collector holds the jobs of important sorts; a refusal from
     * scheduleSort is ignored here and leaves the section to prepareRegion's own check.
     */
    public static BackportSortCollector preScheduleVisibleSorts(SortedRenderLists renderLists,
                                                                double cameraX,
                                                                double cameraY,
                                                                double cameraZ) {
        BackportSortCollector zeroFrame = new BackportSortCollector();
        // With translucency off or no render lists, an empty collector is returned.
        if (!SodiumBackportPatch.isModernTranslucencyEnabled() || renderLists == null) {
            return zeroFrame;
        }

        ReversibleObjectArrayIterator<ChunkRenderList> listIterator = renderLists.iterator(false);
        while (listIterator.hasNext()) {
            ChunkRenderList renderList = listIterator.next();
            RenderRegion region = renderList.getRegion();
            // A null iterator means this region has no sections with geometry.
            ByteIterator sectionIterator = renderList.sectionsWithGeometryIterator(false);
            if (sectionIterator == null) {
                continue;
            }
            while (sectionIterator.hasNext()) {
                int sectionIndex = sectionIterator.nextByteAsInt();
                RenderSection section = region.getSection(sectionIndex);
                if (section == null || section.isDisposed()) {
                    continue;
                }
                TranslucentSectionData data = ((BackportTranslucentSection) section).sodiumModernBackport$getTranslucentData();
                // Missing data and order-free sections need no per-section sort.
                if (data == null || data.sortType() == TranslucentSectionData.SortType.ANY_ORDER) {
                    continue;
                }
                TranslucentSectionData.ResortDecision decision = data.shouldResort(
                        cameraX, cameraY, cameraZ,
                        section.getOriginX(), section.getOriginY(), section.getOriginZ(),
                        SodiumBackportPatch.CONFIG.translucencyFallbackResortDistance
                );
                if (!decision.needed()) {
                    continue;
                }
                // Sections within 25 blocks of the camera get prioritized, same-frame sorts
                boolean important = SodiumBackportPatch.CONFIG.translucencyNearbyZeroFrameSorts
                        && section.getSquaredDistance((float) cameraX, (float) cameraY, (float) cameraZ) < 25.0f * 25.0f;
                // Only important requests carry the collector, so only their jobs are added to it.
                scheduleSort(section, data, cameraX, cameraY, cameraZ, decision, important, important ? zeroFrame : null);
            }
        }
        return zeroFrame;
    }

    /**
     * Returns false when the sort could not be handed to a worker and no request is left waiting.
     * True means a request exists that was started, is already running or queued, or is deferred.
     */
    private static boolean scheduleSort(RenderSection section,
                                        TranslucentSectionData data,
                                        double cameraX,
                                        double cameraY,
                                        double cameraZ,
                                        TranslucentSectionData.ResortDecision decision,
                                        boolean important,
                                        BackportSortCollector zeroFrameCollector) {
        ChunkBuilder builder = workerBuilder;
        SchedulerState scheduler = workerScheduler;
        // No registered worker, or a disposed section, means the caller has to sort by itself.
        if (builder == null || scheduler == null || section.isDisposed()) {
            return false;
        }
        // The fields are re-read after taking the generation. If a register or unregister ran
        // between the reads, the request is refused rather than tagged with a generation belonging
        // to a different builder.
        long workerGeneration = WORKER_GENERATION.get();
        if (builder != workerBuilder || scheduler != workerScheduler || workerGeneration != WORKER_GENERATION.get()) {
            return false;
        }

        // The sequence is drawn here, so a request that is later discarded still uses up a number;
        // later requests still get larger ones.
        PendingSortRequest request = new PendingSortRequest(
                section,
                data,
                cameraX,
                cameraY,
                cameraZ,
                decision,
                SORT_SEQUENCE.incrementAndGet(),
                workerGeneration,
                important,
                zeroFrameCollector
        );
        while (true) {
            // With no earlier request for the section, the new one is installed and started.
            PendingSortRequest previous = PENDING_SORTS.putIfAbsent(section, request);
            if (previous == null) {
                return tryStartSort(request);
            }
            // Without coalescing, the earlier request stands and the new camera position is
            // dropped; only an attempt to start the earlier one is made.
            if (!SodiumBackportPatch.CONFIG.asyncSortCoalescing) {
                return tryStartSort(previous);
            }
            // The new request adds nothing when the target is identical, except possibly raising
            // the importance of the existing one.
            if (previous.sameTarget(data, cameraX, cameraY, cameraZ)) {
                if (important) {
                    previous.important = true;
                    previous.zeroFrameCollector = zeroFrameCollector;
                    ChunkJob existingJob = previous.job;
                    // If the existing request already has a job, that job joins the collector so
                    // the caller can wait on it this frame; add returning true is counted.
                    if (existingJob != null && zeroFrameCollector != null && zeroFrameCollector.add(existingJob)) {
                        SodiumBackportPatch.recordNearbyZeroFrameSort();
                    }
                }
                return tryStartSort(previous);
            }

            // The old request is upgraded as well before being replaced, so if it is already
            // running its job still joins the collector.
            if (important) {
                previous.important = true;
                previous.zeroFrameCollector = zeroFrameCollector;
                ChunkJob existingJob = previous.job;
                if (existingJob != null && zeroFrameCollector != null && zeroFrameCollector.add(existingJob)) {
                    SodiumBackportPatch.recordNearbyZeroFrameSort();
                }
            }
            // Replace the older pending request with the newer camera position
            if (PENDING_SORTS.replace(section, previous, request)) {
                SodiumBackportPatch.recordAsyncSortCoalesced();
                return tryStartSort(request);
            }
        }
    }

    /**
     * Returns false only after dropping the request, telling the caller to sort by itself. True
     * means the sort was started, is already covered by a running or queued sort, or must wait.
     */
    private static boolean tryStartSort(PendingSortRequest request) {
        synchronized (WORKER_LIFECYCLE_LOCK) {
            // The two-argument remove drops the entry only if it still maps to this request, so a
            // newer request for the section stays.
            if (request.workerGeneration != WORKER_GENERATION.get() || !SodiumBackportPatch.isModernTranslucencyEnabled()) {
                PENDING_SORTS.remove(request.section, request);
                return false;
            }
            if (request.section.isDisposed()) {
                PENDING_SORTS.remove(request.section, request);
                return false;
            }
            // Only one sort runs per section. The newer request waits in PENDING_SORTS, and
            // completeSortRequest starts it once the running sort finishes.
            if (RUNNING_SORTS.containsKey(request.section)) {
                return true;
            }
            Long ready = READY_SORTS.get(request.section);
            // An output for this exact sequence is already queued for upload, so running the
            // request again would repeat work.
            if (ready != null && ready == request.sequence) {
                return true;
            }
            // Important requests bypass the in-flight cap. A deferred request stays in
            // PENDING_SORTS, and a later scheduleSort for the section tries it again.
            if (!request.important && SORTS_IN_FLIGHT.get() >= SodiumBackportPatch.CONFIG.maxAsyncSortsInFlight) {
                SodiumBackportPatch.recordAsyncSortBackpressure();
                return true;
            }
            // Claim the section before counting the task, so the rollback below can release
            // exactly what was taken.
            if (RUNNING_SORTS.putIfAbsent(request.section, request.sequence) != null) {
                return true;
            }
            SORTS_IN_FLIGHT.incrementAndGet();

            ChunkBuilder builder = workerBuilder;
            SchedulerState scheduler = workerScheduler;
            // Any missing worker or generation change rolls back the claim, the count and the
            // pending entry before refusing.
            if (builder == null || scheduler == null || request.workerGeneration != WORKER_GENERATION.get()) {
                RUNNING_SORTS.remove(request.section, request.sequence);
                SORTS_IN_FLIGHT.updateAndGet(value -> Math.max(0, value - 1));
                PENDING_SORTS.remove(request.section, request);
                return false;
            }

            BackportSortTask task = new BackportSortTask(
                    request.section,
                    request.data,
                    request.cameraX,
                    request.cameraY,
                    request.cameraZ,
                    request.decision,
                    request.sequence
            );
            // Estimated index size at 4 bytes per element with a floor of 24. For example, 300
            // elements give 1200 bytes and 0 elements give 24.
            long size = Math.max(24L, request.data.elementCount() * 4L);
            // The scheduler's duration estimates for this task type and size are stored on the
            // task.
            long duration = scheduler.estimateDuration(task.getClass(), size);
            long uploadDuration = scheduler.estimateUploadDuration(size);
            ((BackportTaskState) (Object) task).sodiumModernBackport$setEstimates(size, duration, uploadDuration, scheduler);

            // The builder runs completeSortRequest with the result; the important flag is passed
            // on to the builder.
            try {
                ChunkJobTyped<BackportSortTask, BackportSortTask.Output> job = builder.scheduleTask(
                        task,
                        request.important,
                        result -> completeSortRequest(request, result)
                );
                // The job is stored so a later important request for the same section can add it
                // to its collector.
                request.job = job;
                // The job joins the collector only when the request is important and carries one;
                // add returning true is counted as a zero-frame sort.
                if (request.important && request.zeroFrameCollector != null && request.zeroFrameCollector.add(job)) {
                    SodiumBackportPatch.recordNearbyZeroFrameSort();
                }
                SodiumBackportPatch.recordAsyncSortScheduled();
                return true;
            } catch (Throwable t) {
                // On a scheduling failure every claim is rolled back. Fatal errors are rethrown;
                // otherwise false makes the caller sort synchronously.
                RUNNING_SORTS.remove(request.section, request.sequence);
                SORTS_IN_FLIGHT.updateAndGet(value -> Math.max(0, value - 1));
                PENDING_SORTS.remove(request.section, request);
                SodiumBackportPatch.rethrowIfFatal(t);
                return false;
            }
        }
    }

    /**
     * Completion callback for a worker sort. It decides under the lock whether the output is
     * queued for upload, freed as stale, or replaced by starting a newer pending request.
     */
    private static void completeSortRequest(PendingSortRequest request,
                                            ChunkJobResult<BackportSortTask.Output> result) {
        BackportSortTask.Output output = null;
        try {
            // A failed task leaves output null and is handled like a sort that produced nothing.
            output = result.unwrap();
        } catch (Throwable t) {
            SodiumBackportPatch.rethrowIfFatal(t);
            SodiumBackportPatch.LOGGER.warn("Sodium Backport Patch translucent sort task failed open", t);
        }

        PendingSortRequest nextToStart = null;
        BackportSortTask.Output freeAfterUnlock = null;
        synchronized (WORKER_LIFECYCLE_LOCK) {
            // The maps now belong to a newer generation and must not be touched; the output is
            // only freed.
            if (request.workerGeneration != WORKER_GENERATION.get()) {
                freeAfterUnlock = output;
            } else {
                // The running claim and in-flight slot are released before deciding what to do
                // with the result.
                RUNNING_SORTS.remove(request.section, request.sequence);
                SORTS_IN_FLIGHT.updateAndGet(value -> Math.max(0, value - 1));
                PendingSortRequest current = PENDING_SORTS.get(request.section);
                // With translucency disabled, nothing is kept: the pending and ready entries for
                // this request are dropped and the output freed.
                if (!SodiumBackportPatch.isModernTranslucencyEnabled()) {
                    freeAfterUnlock = output;
                    PENDING_SORTS.remove(request.section, request);
                    READY_SORTS.remove(request.section, request.sequence);
                } else if (output == null) {
                    // After a failure, a pending entry that is this request is dropped, while a
                    // newer one is started below.
                    if (current == request) {
                        PENDING_SORTS.remove(request.section, request);
                    } else if (current != null) {
                        nextToStart = current;
                    }
                } else if (current != null && current.sequence == request.sequence) {
                    READY_SORTS.put(request.section, request.sequence);
                    if (request.important) {
                        COMPLETED_IMMEDIATE_SORTS.add(output);
                    } else {
                        COMPLETED_SORTS.add(output);
                    }
                    // Clearing the local variable hands ownership of the buffer to the queue, so
                    // it is not freed below.
                    output = null;
                } else {
                    // A newer request replaced this one while it ran, or none is pending any more;
                    // the output is discarded and any newer request started.
                    freeAfterUnlock = output;
                    SodiumBackportPatch.recordAsyncSortStaleSuppressed();
                    if (current != null) {
                        nextToStart = current;
                    }
                }
            }
        }
        // Freeing and starting happen after the lock is released; tryStartSort takes the lock
        // again by itself.
        if (freeAfterUnlock != null) {
            freeAfterUnlock.sort().buffer().free();
        }
        if (nextToStart != null) {
            tryStartSort(nextToStart);
        }
    }

    /**
     * Uploads finished sorts and returns how many were accepted. Budgets limit only the ordinary
     * queue, and the bytes and time of important uploads count against them.
     */
    public static int flushCompletedSorts(CommandList commandList, long durationBudgetNs, long sizeBudgetBytes) {
        long usedBytes = 0L;
        long usedDuration = 0L;
        int processed = 0;

        // Prioritized sorts are always uploaded, regardless of budget
        BackportSortTask.Output output;
        // Important outputs are drained completely.
        while ((output = COMPLETED_IMMEDIATE_SORTS.poll()) != null) {
            UploadAccounting accounting = acceptCompletedSort(commandList, output);
            if (accounting.accepted()) {
                processed++;
                usedBytes += accounting.bytes();
                usedDuration += accounting.duration();
                SodiumBackportPatch.recordNearbyZeroFrameUpload();
            }
        }

        int deferredProcessed = 0;
        SchedulerState scheduler = workerScheduler;
        while (true) {
            // Peeking first leaves an over-budget output in the queue for the next call.
            BackportSortTask.Output peek = COMPLETED_SORTS.peek();
            if (peek == null) {
                break;
            }
            long bytes = peek.sort().buffer().getLength();
            // The upload time is predicted from the scheduler's model, or taken as 0 when no
            // scheduler is registered.
            long predicted = scheduler != null ? scheduler.estimateUploadDuration(bytes) : 0L;
            // The first ordinary output is accepted even over budget, so the queue always moves.
            // Example: with a 1 MB byte budget, 900 KB already used by important uploads and a 200
            // KB output next, that output is uploaded anyway and the following one stops the loop.
            if (deferredProcessed > 0 && (usedBytes + bytes > sizeBudgetBytes || usedDuration + predicted > durationBudgetNs)) {
                break;
            }
            output = COMPLETED_SORTS.poll();
            // poll can return null when another thread emptied the queue after the peek; the next
            // peek then ends the loop.
            if (output == null) {
                continue;
            }
            UploadAccounting accounting = acceptCompletedSort(commandList, output);
            // Rejected outputs use no budget and do not count, so the budget check stays off until
            // one output is accepted.
            if (accounting.accepted()) {
                processed++;
                deferredProcessed++;
                usedBytes += accounting.bytes();
                usedDuration += accounting.duration();
            }
        }
        return processed;
    }

    /**
     * Result of one upload attempt: accepted flag, uploaded bytes and measured nanoseconds.
     * REJECTED is shared by every refusal.
     */
    private record UploadAccounting(boolean accepted, long bytes, long duration) {
        private static final UploadAccounting REJECTED = new UploadAccounting(false, 0L, 0L);
    }

    /**
     * Takes ownership of the output's buffer. The buffer is uploaded if the output is still
     * current for its section and otherwise freed.
     */
    private static UploadAccounting acceptCompletedSort(CommandList commandList,
                                                        BackportSortTask.Output output) {
        NativeBuffer buffer = output.sort().buffer();
        boolean handedToUpload = false;
        try {
        RenderSection section = output.section();
        // The ready mark for this sequence is cleared first, so tryStartSort no longer treats this
        // sequence as queued.
        READY_SORTS.remove(section, output.sequence());
        TranslucentSectionData data = output.data();
        PendingSortRequest current = PENDING_SORTS.get(section);
        // A missing or newer pending request makes this output stale; a newer request is started
        // instead.
        if (current == null || current.sequence != output.sequence()) {
            SodiumBackportPatch.recordAsyncSortStaleSuppressed();
            if (current != null) {
                tryStartSort(current);
            }
            return UploadAccounting.REJECTED;
        }
        // A disposed section, or one whose data a rebuild replaced since the sort, cannot use this
        // order.
        if (section.isDisposed() || ((BackportTranslucentSection) section).sodiumModernBackport$getTranslucentData() != data) {
            PENDING_SORTS.remove(section, current);
            return UploadAccounting.REJECTED;
        }
        // The data gets the final say on whether this sort result is adopted for the recorded
        // camera position; a refusal drops the request.
        if (!data.acceptDetachedSort(output.sort(),
                output.cameraX(), output.cameraY(), output.cameraZ(),
                section.getOriginX(), section.getOriginY(), section.getOriginZ())) {
            PENDING_SORTS.remove(section, current);
            return UploadAccounting.REJECTED;
        }

        RenderRegion region = section.getRegion();
        SectionRenderDataStorage storage = region.getStorage(DefaultTerrainRenderPasses.TRANSLUCENT);
        if (storage == null) {
            PENDING_SORTS.remove(section, current);
            return UploadAccounting.REJECTED;
        }
        long bytes = buffer.getLength();
        PendingIndex pending = new PendingIndex(
                section,
                data,
                buffer,
                new PendingUpload(buffer),
                output.decision()
        );
        long start = System.nanoTime();
        // The flag is set before the call because upload frees the buffer on every path.
        handedToUpload = true;
        upload(commandList, region, storage, List.of(pending), false);
        // The measured wall time is passed to the scheduler through recordUpload.
        long duration = System.nanoTime() - start;
        SchedulerState scheduler = workerScheduler;
        if (scheduler != null) {
            scheduler.recordUpload(bytes, duration);
        }
        // Removed only if the entry is still this request, so a newer request that replaced it
        // stays pending.
        PENDING_SORTS.remove(section, current);
        SodiumBackportPatch.recordAsyncSortUploaded();
        return new UploadAccounting(true, bytes, duration);
        } finally {
            if (!handedToUpload) {
                buffer.free();
            }
        }
    }

    /**
     * Builds the region's shared index for order-free sections. It returns true only when a new
     * shared allocation was uploaded.
     */
    private static boolean updateSharedIndex(CommandList commandList, RenderRegion region, SectionRenderDataStorage storage) {
        BackportTranslucentStorage ext = (BackportTranslucentStorage) storage;
        if (!ext.sodiumModernBackport$needsSharedIndexUpdate()) {
            return false;
        }

        int required = ext.sodiumModernBackport$getRequiredSharedQuadCapacity();
        // Nothing is rebuilt when the required quad count equals the recorded capacity and an
        // allocation exists.
        if (required == ext.sodiumModernBackport$getSharedQuadCapacity()
                && ext.sodiumModernBackport$getSharedIndexAllocation() != null) {
            return false;
        }

        // The old shared allocation is dropped before building, so a required count of zero or
        // less leaves the region with none.
        ext.sodiumModernBackport$clearSharedIndexAllocation();
        if (required <= 0) {
            return false;
        }

        // Small requirements get 32 quads of headroom; 6 int indices per quad
        int capacity = required < 128 ? required + 32 : required;
        NativeBuffer buffer = new NativeBuffer(capacity * 6 * Integer.BYTES);
        try {
            // Fills the buffer with integer indices for capacity quads.
            SharedQuadIndexBuffer.IndexType.INTEGER.createIndexBuffer(buffer.getDirectBuffer(), capacity);
            PendingUpload upload = new PendingUpload(buffer);

            BackportIndexedRegionResources resources = (BackportIndexedRegionResources) region.createResources(commandList);
            GlBufferArena arena = resources.sodiumModernBackport$getIndexArena();
            // Without an index arena, nothing is uploaded and the buffer is freed by the outer
            // finally.
            if (arena == null) {
                return false;
            }
            // The region's fill fraction is set in ArenaContext only around the arena upload and
            // cleared even if the upload throws.
            ArenaContext.setRegionFillFractionInv(((BackportRegionCache) region).sodiumModernBackport$getFillFractionInv());
            boolean bufferChanged;
            try {
                bufferChanged = arena.upload(commandList, Stream.of(upload));
            } finally {
                ArenaContext.clear();
            }
            // The recorded capacity includes the headroom, not just the required count.
            ext.sodiumModernBackport$setSharedIndexAllocation(upload.getResult(), capacity);
            long bytes = buffer.getLength();
            // When the arena's GL buffer changed, the region's indexed tessellation is deleted.
            if (bufferChanged) {
                resources.sodiumModernBackport$deleteIndexedTessellation(commandList);
            }
            SodiumBackportPatch.recordTranslucencyIndexUpload(false, 1, bytes, bufferChanged);
            SodiumBackportPatch.recordSharedIndexBuild(capacity, bytes);
            return true;
        } finally {
            // The native buffer is freed on every path, including after a successful upload.
            buffer.free();
        }
    }

    /**
     * Uploads a batch of per-section index buffers into the region's index arena and takes
     * ownership of all of them.
     */
    private static void upload(CommandList commandList, RenderRegion region, SectionRenderDataStorage storage,
                               List<PendingIndex> pending, boolean initial) {
        boolean arenaContextSet = false;
        try {
            BackportIndexedRegionResources resources = (BackportIndexedRegionResources) region.createResources(commandList);
            GlBufferArena arena = resources.sodiumModernBackport$getIndexArena();
            // Without an arena, no allocation changes; the finally block still frees every buffer.
            if (arena == null) {
                return;
            }
            BackportTranslucentStorage extStorage = (BackportTranslucentStorage) storage;
            ArenaContext.setRegionFillFractionInv(((BackportRegionCache) region).sodiumModernBackport$getFillFractionInv());
            arenaContextSet = true;
            // Old per-section allocations are removed before the upload, so the old segments are
            // released before the new ones are stored.
            for (PendingIndex p : pending) {
                extStorage.sodiumModernBackport$removeIndexAllocation(p.section.getSectionIndex());
            }
            boolean bufferChanged = arena.upload(commandList, pending.stream().map(PendingIndex::upload));
            long bytes = 0L;
            for (PendingIndex p : pending) {
                // The new segment is stored together with its element count, which uploadInitial
                // later compares when deciding whether to reuse it.
                extStorage.sodiumModernBackport$setIndexAllocation(p.section.getSectionIndex(), p.upload.getResult(), p.data.elementCount());
                bytes += p.buffer.getLength();
                // Only resorts are recorded with their reason and plane crossings; initial uploads
                // are counted only in the totals below.
                if (!initial) {
                    SodiumBackportPatch.recordTranslucencyResort(p.data.sortType(), p.decision.reason(), p.decision.planeCrossings());
                }
            }
            // A changed arena buffer invalidates the region's indexed tessellation; the
            // translucent batch is cleared in every case so draws pick up the new segments.
            if (bufferChanged) {
                resources.sodiumModernBackport$deleteIndexedTessellation(commandList);
            }
            ((BackportRegionCache) region).sodiumModernBackport$clearBatch(DefaultTerrainRenderPasses.TRANSLUCENT);
            SodiumBackportPatch.recordTranslucencyIndexUpload(initial, pending.size(), bytes, bufferChanged);
        } finally {
            if (arenaContextSet) {
                ArenaContext.clear();
            }
            // Every pending buffer is freed here on all paths, which is why callers set their
            // handed-over flag before calling.
            for (PendingIndex p : pending) {
                p.buffer.free();
            }
        }
    }
}
