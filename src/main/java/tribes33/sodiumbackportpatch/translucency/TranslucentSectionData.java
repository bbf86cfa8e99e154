/*
 * Chooses, when a section's translucent quads are built, how their index order will be produced,
 * then writes that order into native index buffers as the camera moves. The constructor picks one
 * sort type (any order, a precomputed static order, a BSP tree, a camera-dependent topological
 * sort, or a distance sort) and keeps only the data that type needs. shouldResort compares the
 * camera with the state left by the last committed sort. createIndexBuffer, or the pair
 * createDetachedIndexBuffer then acceptDetachedSort, writes six indices per quad, commits the new
 * camera state and bumps a generation counter. State-changing methods are synchronized on the
 * instance, and a rebuilt instance with matching geometry can copy sort state from its
 * predecessor.
 */
package tribes33.sodiumbackportpatch.translucency;

import java.nio.IntBuffer;

import me.jellysquid.mods.sodium.client.util.NativeBuffer;

import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;

import tribes33.sodiumbackportpatch.SodiumBackportPatch;
import tribes33.sodiumbackportpatch.sorting.RadixSort;

/**
 * Combines per-section data fixed at construction with mutable camera and fallback state; every
 * quad's four vertices are addressed as meshQuadIndex*4 through meshQuadIndex*4+3.
 */
public final class TranslucentSectionData {
    /**
     * Budgets in nanoseconds for one dynamic topology sort: 1 ms normally, 0.75 ms once failures
     * have built up. A failing attempt that ends within 0.25 ms allows five consecutive failures
     * before topology is disabled; a slower one allows two.
     */
    private static final long MAX_TOPO_SORT_TIME_NS = 1_000_000L;
    private static final long MAX_FAILING_TOPO_SORT_TIME_NS = 750_000L;
    private static final long MAX_TOPO_SORT_PATIENT_TIME_NS = 250_000L;
    private static final int PATIENT_TOPO_ATTEMPTS = 5;
    private static final int REGULAR_TOPO_ATTEMPTS = 2;
    /**
     * One scratch pair per thread, shared by every section sorted on that thread;
     * writeDistanceOrder keeps nothing in it between calls.
     */
    private static final ThreadLocal<DistanceScratch> DISTANCE_SCRATCH = ThreadLocal.withInitial(DistanceScratch::new);

    private final int quadCount;
    /**
     * Maps a local quad index (position in the constructor's array) to the mesh quad index used to
     * form vertex indices.
     */
    private final int[] meshQuadIndices;
    /**
     * x, y, z triples of quad centers, set only for DISTANCE_FALLBACK.
     */
    private final float[] distanceCenters;
    private final BspOrderTree bsp;
    private final TopologyGeometry topologyGeometry;
    /**
     * Complete precomputed index list, set only for the three STATIC_* sort types and copied
     * verbatim on every sort.
     */
    private final int[] staticElements;
    private final SortType sortType;
    private final int topologyEdgeTests;
    /**
     * Hash of the quads used with quadCount and sortType to decide whether old sort state still
     * applies.
     */
    private final long geometrySignature;

    private static final class DistanceScratch {
        int[] order = new int[0];
        int[] keys = new int[0];
        boolean usedBefore;

        /**
         * Grows both arrays to the next power of two of at least 128, discarding old contents, and
         * reports whether this thread had already used arrays large enough. Example: count 300
         * after arrays of 128 grows them to 512 and returns false.
         */
        boolean ensure(int count) {
            boolean reused = usedBefore && this.order.length >= count;
            usedBefore = true;
            if (this.order.length < count) {
                int size = 128;
                while (size < count) size <<= 1;
                this.order = new int[size];
                this.keys = new int[size];
            }
            return reused;
        }
    }

    public enum SortType { ANY_ORDER, BSP, STATIC_NORMAL_RELATIVE, STATIC_TOPO, STATIC_TRIANGLE_TOPO, DYNAMIC_TOPO, DISTANCE_FALLBACK }
    /**
     * planeCrossings is 0 for "initial" and "distance" decisions; NO is a shared instance returned
     * whenever no resort is needed.
     */
    public record ResortDecision(boolean needed, int planeCrossings, String reason) {
        static final ResortDecision NO = new ResortDecision(false, 0, "none");
    }

    /**
     * NaN means no sort has been committed yet, which shouldResort reports as "initial".
     */
    private volatile double lastCameraX = Double.NaN, lastCameraY = Double.NaN, lastCameraZ = Double.NaN;
    /**
     * Per-plane camera sides from the BSP at the last committed sort, compared against the new
     * camera in shouldResort.
     */
    private volatile byte[] lastBspSides;
    /**
     * How the last DYNAMIC_TOPO output was produced; DISTANCE switches shouldResort to the
     * distance threshold for that section.
     */
    private volatile RuntimeMode lastDynamicMode = RuntimeMode.NONE;
    private volatile boolean topologyRuntimeDisabled;
    private volatile int consecutiveTopoFailures;
    /**
     * Incremented on each committed non-empty sort; it invalidates the decision cache and rejects
     * stale detached sorts.
     */
    private volatile long generation;
    /**
     * Cached result of the last shouldResort call, reused only for the same absolute camera and
     * unchanged generation; guarded by the instance lock.
     */
    private double decisionCameraX = Double.NaN, decisionCameraY = Double.NaN, decisionCameraZ = Double.NaN;
    private long decisionGeneration = Long.MIN_VALUE;
    private ResortDecision decisionCache;

    /**
     * Checks run from cheapest to most expensive, and the first match fixes sortType: trivial or
     * coplanar, one shared normal, a supplied BSP, topology if enabled and small enough, otherwise
     * distance.
     */
    public TranslucentSectionData(TranslucentQuad[] quads, BspOrderTree bsp) {
        this.quadCount = quads.length;
        this.geometrySignature = computeGeometrySignature(quads);
        this.meshQuadIndices = new int[quads.length];
        for (int i = 0; i < quads.length; i++) this.meshQuadIndices[i] = quads[i].meshQuadIndex;
        // A single quad, or quads all lying in the first quad's plane, can be drawn in any order.
        boolean coplanarAnyOrder = quads.length > 1 && allCoplanar(quads);
        if (quads.length <= 1 || coplanarAnyOrder) {
            this.bsp = null; this.topologyGeometry = null; this.staticElements = null; this.sortType = SortType.ANY_ORDER;
            this.topologyEdgeTests = 0; this.distanceCenters = null; return;
        }
        // Reached only when quads are not all coplanar but share one normal, so they lie in
        // parallel planes ordered once by plane distance.
        if (hasSingleNormal(quads)) {
            this.bsp = null; this.topologyGeometry = null; this.staticElements = createNormalRelativeElements(quads); this.sortType = SortType.STATIC_NORMAL_RELATIVE;
            this.topologyEdgeTests = 0; this.distanceCenters = null; return;
        }
        if (bsp != null) {
            this.bsp = bsp; this.topologyGeometry = null; this.staticElements = null; this.sortType = SortType.BSP; this.topologyEdgeTests = 0;
            this.distanceCenters = null; return;
        }
        this.bsp = null;
        // Topology is attempted only when the config enables it and the quad count is within the
        // configured maximum; otherwise the distance fallback is used.
        if (SodiumBackportPatch.CONFIG.translucencyTopology && quads.length <= SodiumBackportPatch.CONFIG.translucencyMaxTopoQuads) {
            TopologyGeometry geometry = new TopologyGeometry(quads);
            // Sorted with null camera coordinates, so a successful order does not depend on the
            // camera and is stored once as static elements.
            TranslucentTopoGraphSorter.Result quadTopo = TranslucentTopoGraphSorter.sortQuads(geometry, null, null, null, true);
            if (quadTopo.success()) {
                this.topologyGeometry = null; this.staticElements = createElements(geometry, quadTopo); this.sortType = SortType.STATIC_TOPO;
                this.topologyEdgeTests = quadTopo.edgeTests(); this.distanceCenters = null; return;
            }
            int edgeTests = quadTopo.edgeTests();
            // When whole quads form a cycle, splitting each quad into two triangles may still give
            // a static order; edge tests from both attempts are summed.
            if (SodiumBackportPatch.CONFIG.translucencyTriangleSplitting) {
                TranslucentTopoGraphSorter.Result triangleTopo = TranslucentTopoGraphSorter.sortTriangles(geometry, null, null, null, true);
                edgeTests += triangleTopo.edgeTests();
                if (triangleTopo.success()) {
                    this.topologyGeometry = null; this.staticElements = createElements(geometry, triangleTopo); this.sortType = SortType.STATIC_TRIANGLE_TOPO;
                    this.topologyEdgeTests = edgeTests; this.distanceCenters = null;
                    SodiumBackportPatch.recordTranslucencyTriangleSplit(quads.length, false); return;
                }
            }
            // No static order exists, so the geometry is kept for a topological sort at each
            // camera position in writeDynamicTopology.
            this.topologyGeometry = geometry; this.staticElements = null; this.sortType = SortType.DYNAMIC_TOPO; this.topologyEdgeTests = edgeTests; this.distanceCenters = null;
            SodiumBackportPatch.recordTranslucencyTopoCycle(false); return;
        }
        // Only quad centers are kept; every sort orders them by squared distance to the camera.
        this.topologyGeometry = null; this.staticElements = null; this.sortType = SortType.DISTANCE_FALLBACK; this.topologyEdgeTests = 0;
        this.distanceCenters = new float[quads.length * 3];
        for (int i = 0; i < quads.length; i++) {
            this.distanceCenters[i * 3] = quads[i].center.x;
            this.distanceCenters[i * 3 + 1] = quads[i].center.y;
            this.distanceCenters[i * 3 + 2] = quads[i].center.z;
        }
    }

    public int quadCount() { return this.quadCount; }
    /**
     * Six indices per quad: two triangles sharing the v and v+2 corners.
     */
    public int elementCount() { return this.quadCount * 6; }
    public SortType sortType() { return this.sortType; }
    public int bspPartitions() { return this.bsp == null ? 0 : this.bsp.partitionCount(); }
    public int topologyEdgeTests() { return this.topologyEdgeTests; }
    public long generation() { return this.generation; }

    public long geometrySignature() { return this.geometrySignature; }

    /**
     * True only for the same quad count, sort type and geometry hash, so stored BSP sides and
     * topology fallback state refer to the same quads.
     */
    public boolean isIndexCompatibleWith(TranslucentSectionData previous) {
        return previous != null &&
               this.quadCount == previous.quadCount &&
               this.sortType == previous.sortType &&
               this.geometrySignature == previous.geometrySignature;
    }

    /**
     * Copies camera, BSP sides and topology fallback state so a rebuilt section with identical
     * geometry need not start from "initial"; generation and the decision cache are not copied.
     */
    public synchronized void inheritSortStateFrom(TranslucentSectionData previous) {
        if (!isIndexCompatibleWith(previous)) return;
        // Locks this then previous, so both objects' state is read and written without concurrent
        // sorts changing it.
        synchronized (previous) {
            this.lastCameraX = previous.lastCameraX;
            this.lastCameraY = previous.lastCameraY;
            this.lastCameraZ = previous.lastCameraZ;
            // Cloned so the two instances never share one side array.
            this.lastBspSides = previous.lastBspSides == null ? null : previous.lastBspSides.clone();
            this.lastDynamicMode = previous.lastDynamicMode;
            this.topologyRuntimeDisabled = previous.topologyRuntimeDisabled;
            this.consecutiveTopoFailures = previous.consecutiveTopoFailures;
        }
    }

    /**
     * Decides whether the stored index order is stale for the given camera, using plane crossings
     * where the sort type has planes and moved distance otherwise.
     */
    public synchronized ResortDecision shouldResort(double absoluteCameraX, double absoluteCameraY,
                                                    double absoluteCameraZ, int sectionOriginX,
                                                    int sectionOriginY, int sectionOriginZ, double fallbackDistance) {
        // Exact double equality: any camera change, however small, recomputes the decision.
        if (this.decisionCache != null && this.decisionGeneration == this.generation &&
                this.decisionCameraX == absoluteCameraX && this.decisionCameraY == absoluteCameraY &&
                this.decisionCameraZ == absoluteCameraZ) {
            SodiumBackportPatch.recordTranslucencyDecisionCacheHit();
            return this.decisionCache;
        }
        // Camera relative to the section origin, in the same local float space as the quad
        // geometry.
        float localX = (float) (absoluteCameraX - sectionOriginX);
        float localY = (float) (absoluteCameraY - sectionOriginY);
        float localZ = (float) (absoluteCameraZ - sectionOriginZ);
        ResortDecision decision;
        // No committed sort yet, so a resort is always required.
        if (Double.isNaN(this.lastCameraX)) {
            decision = new ResortDecision(true, 0, "initial");
        } else if (this.sortType == SortType.ANY_ORDER || this.sortType == SortType.STATIC_NORMAL_RELATIVE ||
                   this.sortType == SortType.STATIC_TOPO || this.sortType == SortType.STATIC_TRIANGLE_TOPO) {
            // These orders do not depend on the camera, so after the first sort they never need
            // redoing.
            decision = ResortDecision.NO;
        } else if (this.sortType == SortType.BSP) {
            int crossings = this.bsp.countCrossings(this.lastBspSides, localX, localY, localZ);
            decision = crossings > 0 ? new ResortDecision(true, crossings, "bsp-plane") : ResortDecision.NO;
        } else if (this.sortType == SortType.DYNAMIC_TOPO && this.lastDynamicMode != RuntimeMode.DISTANCE && !this.topologyRuntimeDisabled) {
            float oldLocalX = (float) (this.lastCameraX - sectionOriginX);
            float oldLocalY = (float) (this.lastCameraY - sectionOriginY);
            float oldLocalZ = (float) (this.lastCameraZ - sectionOriginZ);
            // Diagnostics counts every crossed plane for reporting; otherwise the cheaper
            // yes-or-no test is used and reports a count of 1.
            if (SodiumBackportPatch.CONFIG.diagnostics) {
                int crossings = this.topologyGeometry.countTriggerCrossings(oldLocalX, oldLocalY, oldLocalZ, localX, localY, localZ);
                decision = crossings > 0 ? new ResortDecision(true, crossings, "topology-plane") : ResortDecision.NO;
            } else {
                boolean crossed = this.topologyGeometry.hasTriggerCrossing(oldLocalX, oldLocalY, oldLocalZ, localX, localY, localZ);
                decision = crossed ? new ResortDecision(true, 1, "topology-plane") : ResortDecision.NO;
            }
        } else {
            // Used for DISTANCE_FALLBACK and for DYNAMIC_TOPO running on distance order. Example:
            // fallbackDistance 2 gives threshold2 4; a move of (1, 1, 1) has squared length 3, so
            // no resort, while (2, 0, 0) gives 4 and resorts.
            double dx = absoluteCameraX - this.lastCameraX, dy = absoluteCameraY - this.lastCameraY, dz = absoluteCameraZ - this.lastCameraZ;
            double threshold2 = fallbackDistance * fallbackDistance;
            decision = dx * dx + dy * dy + dz * dz < threshold2 ? ResortDecision.NO : new ResortDecision(true, 0, "distance");
        }
        // Cached against the current generation, so the next committed sort forces a fresh
        // decision.
        this.decisionCameraX = absoluteCameraX;
        this.decisionCameraY = absoluteCameraY;
        this.decisionCameraZ = absoluteCameraZ;
        this.decisionGeneration = this.generation;
        this.decisionCache = decision;
        return decision;
    }

    public record DetachedSort(NativeBuffer buffer, RuntimeMode runtimeMode, boolean topologyRuntimeDisabled,
                               int consecutiveTopoFailures, long baseGeneration) {}

    /**
     * Builds a buffer for the given camera without changing this object: state is snapshotted,
     * createIndexBuffer runs and changes it, the resulting runtime state is captured, and the
     * finally block restores the snapshot. Effects outside these fields, such as recorded
     * statistics or releasing the topology relation cache, stay in place.
     */
    public synchronized DetachedSort createDetachedIndexBuffer(double absoluteCameraX, double absoluteCameraY,
                                                                 double absoluteCameraZ, int sectionOriginX,
                                                                 int sectionOriginY, int sectionOriginZ) {
        double oldX = this.lastCameraX, oldY = this.lastCameraY, oldZ = this.lastCameraZ;
        byte[] oldBsp = this.lastBspSides;
        RuntimeMode oldMode = this.lastDynamicMode;
        boolean oldTopoDisabled = this.topologyRuntimeDisabled;
        int oldTopoFailures = this.consecutiveTopoFailures;
        long oldGeneration = this.generation;
        try {
            NativeBuffer buffer = createIndexBuffer(absoluteCameraX, absoluteCameraY, absoluteCameraZ, sectionOriginX, sectionOriginY, sectionOriginZ);
            RuntimeMode generatedMode = this.lastDynamicMode;
            // baseGeneration is the generation before the sort, letting acceptDetachedSort detect
            // whether another sort was committed in between.
            return new DetachedSort(buffer, generatedMode, this.topologyRuntimeDisabled, this.consecutiveTopoFailures, oldGeneration);
        } finally {
            // Restored even when createIndexBuffer throws, so a failed detached sort leaves the
            // committed state as it was.
            this.lastCameraX = oldX;
            this.lastCameraY = oldY;
            this.lastCameraZ = oldZ;
            this.lastBspSides = oldBsp;
            this.lastDynamicMode = oldMode;
            this.topologyRuntimeDisabled = oldTopoDisabled;
            this.consecutiveTopoFailures = oldTopoFailures;
            this.generation = oldGeneration;
        }
    }

    /**
     * Commits a detached sort only if no other sort was committed since it started; otherwise
     * returns false and the caller's buffer does not become the recorded state. BSP sides are
     * recomputed from the camera rather than carried in the result.
     */
    public synchronized boolean acceptDetachedSort(DetachedSort sort, double absoluteCameraX, double absoluteCameraY,
                                                    double absoluteCameraZ, int sectionOriginX,
                                                    int sectionOriginY, int sectionOriginZ) {
        if (sort.baseGeneration != this.generation) return false;
        this.lastDynamicMode = sort.runtimeMode;
        this.topologyRuntimeDisabled = sort.topologyRuntimeDisabled;
        this.consecutiveTopoFailures = sort.consecutiveTopoFailures;
        float localX = (float) (absoluteCameraX - sectionOriginX);
        float localY = (float) (absoluteCameraY - sectionOriginY);
        float localZ = (float) (absoluteCameraZ - sectionOriginZ);
        updateCamera(absoluteCameraX, absoluteCameraY, absoluteCameraZ, localX, localY, localZ);
        ++this.generation;
        return true;
    }

    public synchronized NativeBuffer createIndexBuffer(double absoluteCameraX, double absoluteCameraY, double absoluteCameraZ,
                                                       int sectionOriginX, int sectionOriginY, int sectionOriginZ) {
        // Four bytes per int index, six per quad; at least one byte so an empty section still gets
        // a buffer to allocate.
        NativeBuffer nativeBuffer = new NativeBuffer(Math.max(1, this.quadCount * 6 * 4));
        boolean success = false;
        try {
            IntBuffer output = nativeBuffer.getDirectBuffer().asIntBuffer();
            float localX = (float) (absoluteCameraX - sectionOriginX);
            float localY = (float) (absoluteCameraY - sectionOriginY);
            float localZ = (float) (absoluteCameraZ - sectionOriginZ);

            // The empty path records the camera but does not bump the generation.
            if (this.quadCount == 0) {
                // Empty section: no quads to write, just finalize the state.
                updateCamera(absoluteCameraX, absoluteCameraY, absoluteCameraZ, localX, localY, localZ);
                success = true;
                return nativeBuffer;
            }

            switch (this.sortType) {
                case ANY_ORDER -> {
                    for (int meshQuadIndex : this.meshQuadIndices) writeQuad(output, meshQuadIndex);
                }
                case BSP -> {
                    // Temporary native int buffer for local quad indices from the BSP; freed in
                    // finally even if writing fails.
                    IntBuffer order = MemoryUtil.memAllocInt(this.quadCount);
                    try {
                        this.bsp.writeQuadOrder(order, localX, localY, localZ);
                        // Flip switches from writing to reading the indices the BSP wrote, which
                        // are then mapped to mesh quad indices.
                        order.flip();
                        while (order.hasRemaining()) writeQuad(output, this.meshQuadIndices[order.get()]);
                    } finally {
                        MemoryUtil.memFree(order);
                    }
                }
                // Precomputed in the constructor; contains exactly quadCount*6 indices, so it
                // fills the output.
                case STATIC_NORMAL_RELATIVE, STATIC_TOPO, STATIC_TRIANGLE_TOPO -> output.put(this.staticElements);
                case DYNAMIC_TOPO -> {
                    // Once runtime topology is disabled for this section, every sort uses distance
                    // order from the topology geometry's centers.
                    if (this.topologyRuntimeDisabled) {
                        writeDistanceOrder(output, this.topologyGeometry, localX, localY, localZ);
                        this.lastDynamicMode = RuntimeMode.DISTANCE;
                    } else {
                        writeDynamicTopology(output, localX, localY, localZ);
                    }
                }
                case DISTANCE_FALLBACK -> writeDistanceOrder(output, this.distanceCenters, localX, localY, localZ);
            }
            // Commits the camera used for this order and invalidates cached resort decisions.
            updateCamera(absoluteCameraX, absoluteCameraY, absoluteCameraZ, localX, localY, localZ);
            ++this.generation;
            success = true;
            return nativeBuffer;
        } finally {
            // Free on any exception to avoid leaking native memory.
            if (!success) nativeBuffer.free();
        }
    }

    /**
     * Tries a camera-dependent topological order of quads, then of triangles if splitting is
     * enabled; on success it may still replace the result with distance order if the sort was too
     * slow, and on failure it always writes distance order and may disable topology for this
     * section.
     */
    private void writeDynamicTopology(IntBuffer output, float localX, float localY, float localZ) {
        // Timing is measured only when the adaptive fallback is enabled; elapsedNs stays 0
        // otherwise and no budget check can trigger.
        long startNs = SodiumBackportPatch.CONFIG.translucencyAdaptiveTopoFallback ? System.nanoTime() : 0L;
        boolean success = false, triangles = false;
        int edgeTests = 0;
        TranslucentTopoGraphSorter.Result quadTopo = TranslucentTopoGraphSorter.sortQuads(this.topologyGeometry, localX, localY, localZ, false);
        edgeTests += quadTopo.edgeTests();
        if (quadTopo.success()) {
            writeResult(output, this.topologyGeometry, quadTopo);
            success = true;
        } else {
            SodiumBackportPatch.recordTranslucencyTopoCycle(true);
            if (SodiumBackportPatch.CONFIG.translucencyTriangleSplitting) {
                TranslucentTopoGraphSorter.Result triangleTopo = TranslucentTopoGraphSorter.sortTriangles(this.topologyGeometry, localX, localY, localZ, false);
                edgeTests += triangleTopo.edgeTests();
                if (triangleTopo.success()) {
                    writeResult(output, this.topologyGeometry, triangleTopo);
                    success = true;
                    triangles = true;
                    SodiumBackportPatch.recordTranslucencyTriangleSplit(this.quadCount, true);
                } else {
                    SodiumBackportPatch.recordTranslucencyTopoCycle(true);
                }
            }
        }
        long elapsedNs = SodiumBackportPatch.CONFIG.translucencyAdaptiveTopoFallback ? Math.max(0L, System.nanoTime() - startNs) : 0L;
        if (success) {
            SodiumBackportPatch.recordTranslucencyDynamicTopo(triangles, edgeTests);
            // The budget tightens to 0.75 ms after earlier failures. Example: a 0.9 ms success
            // passes after no failures but falls back and disables topology when failures are
            // pending.
            long budget = this.consecutiveTopoFailures > 0 ? MAX_FAILING_TOPO_SORT_TIME_NS : MAX_TOPO_SORT_TIME_NS;
            if (SodiumBackportPatch.CONFIG.translucencyAdaptiveTopoFallback && elapsedNs > budget) {
                // Output starts at position 0 in createIndexBuffer, so rewinding lets the distance
                // order overwrite the topology indices across the full range.
                output.rewind();
                writeDistanceOrder(output, this.topologyGeometry, localX, localY, localZ);
                this.lastDynamicMode = RuntimeMode.DISTANCE;
                this.topologyRuntimeDisabled = true;
                this.topologyGeometry.releaseDynamicBaseRelationCache();
                SodiumBackportPatch.recordTranslucencyAdaptiveTopoFallback("slow", elapsedNs, this.consecutiveTopoFailures);
                SodiumBackportPatch.recordTranslucencyRuntimeDistanceFallback();
                return;
            }
            // A successful sort in budget clears the failure streak and records which primitive
            // kind was used.
            this.consecutiveTopoFailures = 0;
            this.lastDynamicMode = triangles ? RuntimeMode.TOPO_TRIANGLES : RuntimeMode.TOPO_QUADS;
            return;
        }
        // Counts consecutive failed sorts; reset only by a successful in-budget sort.
        ++this.consecutiveTopoFailures;
        boolean disable = false;
        if (SodiumBackportPatch.CONFIG.translucencyAdaptiveTopoFallback) {
            // Example: a first failure taking 0.3 ms gives hardBudget 1 ms and two attempts, so it
            // is kept; a second 0.3 ms failure reaches two attempts and disables topology. At 0.1
            // ms each, the fifth consecutive failure disables it.
            long hardBudget = this.consecutiveTopoFailures > 1 ? MAX_FAILING_TOPO_SORT_TIME_NS : MAX_TOPO_SORT_TIME_NS;
            int attempts = elapsedNs <= MAX_TOPO_SORT_PATIENT_TIME_NS ? PATIENT_TOPO_ATTEMPTS : REGULAR_TOPO_ATTEMPTS;
            disable = elapsedNs > hardBudget || this.consecutiveTopoFailures >= attempts;
        }
        output.rewind();
        writeDistanceOrder(output, this.topologyGeometry, localX, localY, localZ);
        // Without disabling, the mode DISTANCE still makes shouldResort wait for the distance
        // threshold before topology is tried again.
        this.lastDynamicMode = RuntimeMode.DISTANCE;
        if (disable) {
            this.topologyRuntimeDisabled = true;
            this.topologyGeometry.releaseDynamicBaseRelationCache();
            SodiumBackportPatch.recordTranslucencyAdaptiveTopoFallback("cycle", elapsedNs, this.consecutiveTopoFailures);
        }
        SodiumBackportPatch.recordTranslucencyRuntimeDistanceFallback();
    }

    /**
     * Expands a topology order into a full static index array: six indices per quad primitive, or
     * three per triangle primitive (triangle 0 is v, v+1, v+2 and triangle 1 is v+2, v+3, v).
     */
    private static int[] createElements(TopologyGeometry geometry, TranslucentTopoGraphSorter.Result result) {
        int[] elements = new int[geometry.quadCount() * 6];
        int p = 0;
        for (int i = 0; i < result.count(); i++) {
            int primitive = result.order()[i];
            if (!result.triangles()) {
                int v = geometry.meshQuadIndex(primitive) * 4;
                elements[p++] = v; elements[p++] = v + 1; elements[p++] = v + 2;
                elements[p++] = v + 2; elements[p++] = v + 3; elements[p++] = v;
            } else {
                int q = geometry.primitiveQuad(primitive, true), tri = geometry.primitiveTriangle(primitive, true);
                int v = geometry.meshQuadIndex(q) * 4;
                if (tri == 0) {
                    elements[p++] = v; elements[p++] = v + 1; elements[p++] = v + 2;
                } else {
                    elements[p++] = v + 2; elements[p++] = v + 3; elements[p++] = v;
                }
            }
        }
        // The order must cover exactly quadCount*6 indices, for example quadCount quads or
        // 2*quadCount triangles; a shorter order fails here, and a longer one fails earlier with
        // an array index error.
        if (p != elements.length) throw new IllegalStateException("topology element count " + p + "/" + elements.length);
        return elements;
    }

    /**
     * Same expansion as createElements but written straight into the output buffer for a dynamic
     * sort.
     */
    private static void writeResult(IntBuffer output, TopologyGeometry geometry, TranslucentTopoGraphSorter.Result result) {
        for (int i = 0; i < result.count(); i++) {
            int primitive = result.order()[i];
            if (!result.triangles()) {
                writeQuad(output, geometry.meshQuadIndex(primitive));
            } else {
                int q = geometry.primitiveQuad(primitive, true), tri = geometry.primitiveTriangle(primitive, true);
                writeTriangle(output, geometry.meshQuadIndex(q), tri);
            }
        }
    }

    /**
     * Distance sort over center triples from the float array, mapping results through
     * meshQuadIndices. Only the first quadCount entries of the scratch arrays are used.
     */
    private void writeDistanceOrder(IntBuffer output, float[] centers, float localX, float localY, float localZ) {
        DistanceScratch scratch = DISTANCE_SCRATCH.get();
        if (scratch.ensure(this.quadCount)) SodiumBackportPatch.recordDistanceScratchReuse();
        int[] order = scratch.order, keys = scratch.keys;
        for (int i = 0; i < this.quadCount; i++) {
            int c = i * 3;
            float dx = centers[c] - localX, dy = centers[c + 1] - localY, dz = centers[c + 2] - localZ;
            float distance2 = dx * dx + dy * dy + dz * dz;
            order[i] = i;
            // For a non-negative float the raw bits grow with its value, so inverting them makes
            // keys shrink as distance grows. Example: 1.0 (0x3F800000) becomes 0xC07FFFFF and 4.0
            // (0x40800000) becomes 0xBF7FFFFF, the smaller key, so ascending key order puts
            // farther quads first.
            keys[i] = ~Float.floatToRawIntBits(distance2);
        }
        RadixSort.sortIndirect(order, keys, this.quadCount, false);
        for (int i = 0; i < this.quadCount; i++) writeQuad(output, this.meshQuadIndices[order[i]]);
    }

    /**
     * Same distance sort reading centers from the topology geometry and mapping through its own
     * mesh quad indices; used for DYNAMIC_TOPO fallbacks.
     */
    private void writeDistanceOrder(IntBuffer output, TopologyGeometry geometry, float localX, float localY, float localZ) {
        DistanceScratch scratch = DISTANCE_SCRATCH.get();
        if (scratch.ensure(this.quadCount)) SodiumBackportPatch.recordDistanceScratchReuse();
        int[] order = scratch.order, keys = scratch.keys;
        for (int i = 0; i < this.quadCount; i++) {
            float dx = geometry.centerX(i) - localX, dy = geometry.centerY(i) - localY, dz = geometry.centerZ(i) - localZ;
            float distance2 = dx * dx + dy * dy + dz * dz;
            order[i] = i;
            keys[i] = ~Float.floatToRawIntBits(distance2);
        }
        RadixSort.sortIndirect(order, keys, this.quadCount, false);
        for (int i = 0; i < this.quadCount; i++) writeQuad(output, geometry.meshQuadIndex(order[i]));
    }

    private static long computeGeometrySignature(TranslucentQuad[] quads) {
        // FNV-1a over (meshQuadIndex, facing, vertex floats). Identical geometry produces the
        // same signature, so a rebuilt section may inherit cached sort state.
        long h = 0xcbf29ce484222325L;
        // Each value is folded in as a whole int rather than byte by byte, and quad order changes
        // the result; raw float bits also make 0.0 and -0.0 hash differently.
        for (TranslucentQuad q : quads) {
            h ^= q.meshQuadIndex; h *= 0x100000001b3L;
            h ^= q.facing.ordinal(); h *= 0x100000001b3L;
            for (float v : q.vertices) {
                h ^= Float.floatToRawIntBits(v); h *= 0x100000001b3L;
            }
        }
        return h;
    }

    /**
     * Compares every normal with the first quad's, per component within 1e-5; fewer than two quads
     * never count as a single normal.
     */
    private static boolean hasSingleNormal(TranslucentQuad[] quads) {
        if (quads.length < 2) return false;
        Vector3f n = quads[0].normal;
        for (int i = 1; i < quads.length; i++) {
            Vector3f q = quads[i].normal;
            if (Math.abs(n.x - q.x) > 1.0E-5F || Math.abs(n.y - q.y) > 1.0E-5F || Math.abs(n.z - q.z) > 1.0E-5F) return false;
        }
        return true;
    }

    /**
     * Orders quads once by plane distance, ignoring the camera, and expands them to six indices
     * each.
     */
    private static int[] createNormalRelativeElements(TranslucentQuad[] quads) {
        int[] order = new int[quads.length], keys = new int[quads.length];
        for (int i = 0; i < quads.length; i++) {
            order[i] = i;
            int b = Float.floatToRawIntBits(quads[i].planeDistance);
            // Maps float bits to ints in numeric order: positive values are unchanged, and for
            // negative values the low 31 bits are flipped. Example: -1.0 (0xBF800000) becomes
            // 0xC07FFFFF and -2.0 (0xC0000000) becomes 0xBFFFFFFF, the smaller int.
            keys[i] = b ^ ((b >> 31) & 0x7fffffff);
        }
        RadixSort.sortIndirect(order, keys, true);
        int[] elements = new int[quads.length * 6];
        int p = 0;
        for (int idx : order) {
            int v = quads[idx].meshQuadIndex * 4;
            elements[p++] = v; elements[p++] = v + 1; elements[p++] = v + 2;
            elements[p++] = v + 2; elements[p++] = v + 3; elements[p++] = v;
        }
        return elements;
    }

    /**
     * Each quad is classified against the first quad's plane; any non-coplanar result ends the
     * check.
     */
    private static boolean allCoplanar(TranslucentQuad[] quads) {
        if (quads.length <= 1) return true;
        TranslucentQuad reference = quads[0];
        for (int i = 1; i < quads.length; i++) if (quads[i].classifyAgainst(reference.normal, reference.planeDistance) != TranslucentQuad.Side.COPLANAR) return false;
        return true;
    }

    /**
     * Records the state that shouldResort compares against: absolute camera position and, when a
     * BSP exists, the camera's side of each plane.
     */
    private void updateCamera(double x, double y, double z, float localX, float localY, float localZ) {
        this.lastCameraX = x; this.lastCameraY = y; this.lastCameraZ = z;
        if (this.bsp != null) this.lastBspSides = this.bsp.classifyCamera(localX, localY, localZ);
    }

    /**
     * Writes two triangles (v, v+1, v+2) and (v+2, v+3, v) for the quad's four vertices.
     */
    private static void writeQuad(IntBuffer output, int quadIndex) {
        int v = quadIndex * 4;
        output.put(v).put(v + 1).put(v + 2).put(v + 2).put(v + 3).put(v);
    }

    /**
     * Triangle 0 is the first half of writeQuad's pattern and any other value is the second half,
     * so both triangles together match one quad.
     */
    private static void writeTriangle(IntBuffer output, int quadIndex, int triangle) {
        int v = quadIndex * 4;
        if (triangle == 0) output.put(v).put(v + 1).put(v + 2);
        else output.put(v + 2).put(v + 3).put(v);
    }

    /**
     * NONE until the first dynamic sort; DISTANCE marks output taken from the distance fallback.
     */
    private enum RuntimeMode { NONE, TOPO_QUADS, TOPO_TRIANGLES, DISTANCE }
}
