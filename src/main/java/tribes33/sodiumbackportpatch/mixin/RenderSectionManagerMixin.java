/*
 * Hooks Sodium's render section manager to capture the camera, track whether the section graph
 * update has finished, reorder region render lists by distance from the camera, and show newly
 * built sections in the current frame. The `updateChunks` head clears the finalized flag. The
 * `update` head records the camera and its return sets the flag. The `createTerrainRenderList`
 * tail sorts the lists. The head of `processChunkBuildResults` snapshots section flags into a map
 * that its return hook consumes. That hook then adds newly gained render flags to region lists and
 * sorts them again.
 */
package tribes33.sodiumbackportpatch.mixin;

import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;
import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import me.jellysquid.mods.sodium.client.render.chunk.lists.SortedRenderLists;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegionManager;
import me.jellysquid.mods.sodium.client.render.viewport.Viewport;
import me.jellysquid.mods.sodium.client.util.task.CancellationToken;

import net.minecraft.class_243;
import net.minecraft.class_4076;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tribes33.sodiumbackportpatch.SodiumBackportPatch;
import tribes33.sodiumbackportpatch.api.BackportChunkRenderList;
import tribes33.sodiumbackportpatch.api.BackportJobState;
import tribes33.sodiumbackportpatch.api.BackportPresentationState;
import tribes33.sodiumbackportpatch.api.BackportRegionCache;
import tribes33.sodiumbackportpatch.api.BackportSortedRenderLists;
import tribes33.sodiumbackportpatch.translucency.TranslucencyManager;

@Mixin(value = RenderSectionManager.class, remap = false)
public abstract class RenderSectionManagerMixin implements BackportPresentationState {
    /**
     * Snapshot taken before build results are applied: the section's flags then, whether it had a
     * cancellation token, and whether that token reported blocking.
     */
    @Unique
    private record LatePresentationCandidate(int oldFlags, boolean hasJob, boolean blocking) {
    }

    @Shadow @Final
    private RenderRegionManager regions;

    @Shadow
    private SortedRenderLists renderLists;

    @Shadow
    private int lastUpdatedFrame;

    /**
     * Only these three low flag bits are compared between snapshot and current state, and only
     * they are added to render lists.
     */
    @Unique
    private static final int sodiumModernBackport$RENDER_FLAG_MASK = 0b111;

    /**
     * 16 squared; sections closer than this are presented without any visibility check.
     */
    @Unique
    private static final float sodiumModernBackport$NEARBY_REBUILD_DISTANCE_SQ = 256.0f;

    /**
     * 64 squared; non-blocking sections at or beyond this distance are never presented early.
     */
    @Unique
    private static final float sodiumModernBackport$IMMEDIATE_PRESENT_DISTANCE_SQ = 4096.0f;

    /**
     * Packed sort keys for region lists; grown on demand and never shrunk.
     */
    @Unique
    private int[] sodiumModernBackport$regionSortItems = new int[64];

    /**
     * Scratch buffer handed to each list's per-section preparation, sized to one region's section
     * count.
     */
    @Unique
    private final int[] sodiumModernBackport$sectionSortItems = new int[RenderRegion.REGION_SIZE];

    /**
     * False from the start of a chunk update cycle until `update` returns normally; late results
     * are captured only while it is true.
     */
    @Unique
    private boolean sodiumModernBackport$graphFinalized;

    /**
     * Lets outside code start a cycle the same way the `updateChunks` hook does.
     */
    @Override
    public void sodiumModernBackport$beginChunkUpdateCycle() {
        this.sodiumModernBackport$graphFinalized = false;
    }

    @Override
    public boolean sodiumModernBackport$isGraphFinalized() {
        return this.sodiumModernBackport$graphFinalized;
    }

    /**
     * Null until the first `update` call, and late presentation does nothing while it is null.
     */
    @Unique
    private class_4076 sodiumModernBackport$cameraSection;

    /**
     * Kept as doubles and narrowed to float only for the section distance test.
     */
    @Unique
    private double sodiumModernBackport$cameraX;
    @Unique
    private double sodiumModernBackport$cameraY;
    @Unique
    private double sodiumModernBackport$cameraZ;

    /**
     * Hand-off from the head of `processChunkBuildResults` to its return; cleared at both points
     * so a stale map is never reused.
     */
    @Unique
    private Map<RenderSection, LatePresentationCandidate> sodiumModernBackport$latePresentationCandidates;

    @Inject(method = "updateChunks", at = @At("HEAD"), remap = false)
    private void sodiumModernBackport$beginUpdateCycle(boolean updateImmediately, CallbackInfo ci) {
        this.sodiumModernBackport$graphFinalized = false;
    }

    /**
     * Runs before `update` so the distance tests and later sorts use this frame's camera position
     * and chunk coordinate.
     */
    @Inject(method = "update", at = @At("HEAD"), remap = false)
    private void sodiumModernBackport$captureCamera(
            class_4184 camera,
            Viewport viewport,
            int frame,
            boolean spectator,
            CallbackInfo ci) {
        class_243 pos = camera.method_19326();
        this.sodiumModernBackport$cameraX = pos.field_1352;
        this.sodiumModernBackport$cameraY = pos.field_1351;
        this.sodiumModernBackport$cameraZ = pos.field_1350;
        this.sodiumModernBackport$cameraSection = viewport.getChunkCoord();

        // Also publishes the position to the translucency code's shared camera state.
        TranslucencyManager.CameraState.set(
                pos.field_1352,
                pos.field_1351,
                pos.field_1350);
    }

    /**
     * Set only on normal return; if `update` throws, the flag stays false and late presentation
     * stays off.
     */
    @Inject(method = "update", at = @At("RETURN"), remap = false)
    private void sodiumModernBackport$finishGraphUpdate(
            class_4184 camera,
            Viewport viewport,
            int frame,
            boolean spectator,
            CallbackInfo ci) {
        this.sodiumModernBackport$graphFinalized = true;
    }

    @Inject(method = "createTerrainRenderList", at = @At("TAIL"), remap = false)
    private void sodiumModernBackport$modernizeRenderLists(class_4184 camera,
                                                           Viewport viewport,
                                                           int frame,
                                                           boolean spectator,
                                                           CallbackInfo ci) {
        // With modern lists off, every loaded region's cached draw batches are dropped on each
        // rebuild and the invalidation is counted.
        if (!SodiumBackportPatch.CONFIG.modernRenderLists) {
            if (SodiumBackportPatch.CONFIG.drawBatchCaching) {
                for (RenderRegion region : this.regions.getLoadedRegions()) {
                    ((BackportRegionCache) region).sodiumModernBackport$clearAllBatches();
                }
                SodiumBackportPatch.recordCacheInvalidation("legacy-render-list-rebuild");
            }

            return;
        }

        // Orders the lists Sodium just built, nearest region first.
        this.sodiumModernBackport$sortAndPrepareRenderLists(viewport.getChunkCoord());
    }

    @Inject(method = "processChunkBuildResults", at = @At("HEAD"), remap = false)
    private void sodiumModernBackport$captureLatePresentation(ArrayList<ChunkBuildOutput> results, CallbackInfo ci) {
        // Cleared first so an early return below leaves nothing for the return hook.
        this.sodiumModernBackport$latePresentationCandidates = null;

        if (!SodiumBackportPatch.CONFIG.immediatePresentation
                || !SodiumBackportPatch.CONFIG.modernRenderLists
                || !this.sodiumModernBackport$graphFinalized
                || results == null
                || results.isEmpty()) {
            return;
        }

        // Keeps one output per section instance: the one with the highest build time. Disposed
        // sections are skipped, and so are outputs older than the section's last built frame.
        // Example: outputs at times 10 and 12 keep 12; if the section was last built at 13, both
        // are skipped.
        IdentityHashMap<RenderSection, ChunkBuildOutput> latest = new IdentityHashMap<>();

        for (ChunkBuildOutput output : results) {
            RenderSection section = output.render;

            if (section.isDisposed() || section.getLastBuiltFrame() > output.buildTime) {
                continue;
            }

            ChunkBuildOutput previous = latest.get(section);

            // Strict less-than, so on equal build times the first output seen wins.
            if (previous == null || previous.buildTime < output.buildTime) {
                latest.put(section, output);
            }
        }

        if (latest.isEmpty()) {
            return;
        }

        IdentityHashMap<RenderSection, LatePresentationCandidate> captured = new IdentityHashMap<>();

        // Flags are read here, before Sodium applies the results, so the return hook can compute
        // what each build added.
        for (ChunkBuildOutput output : latest.values()) {
            RenderSection section = output.render;
            CancellationToken token = section.getBuildCancellationToken();
            // A null token gives hasJob false and blocking false. A token that does not implement
            // the job-state interface is never treated as blocking.
            boolean blocking = token instanceof BackportJobState state && state.sodiumModernBackport$isBlocking();

            captured.put(section, new LatePresentationCandidate(
                    section.getFlags(),
                    token != null,
                    blocking));
        }

        this.sodiumModernBackport$latePresentationCandidates = captured;
    }

    @Inject(method = "processChunkBuildResults", at = @At("RETURN"), remap = false)
    private void sodiumModernBackport$presentLateResults(ArrayList<ChunkBuildOutput> results, CallbackInfo ci) {
        Map<RenderSection, LatePresentationCandidate> captured = this.sodiumModernBackport$latePresentationCandidates;
        this.sodiumModernBackport$latePresentationCandidates = null;

        if (captured == null || captured.isEmpty() || this.sodiumModernBackport$cameraSection == null) {
            return;
        }

        // Swaps the shared empty instance for a fresh mutable one before anything is appended.
        if (this.renderLists == SortedRenderLists.empty()) {
            this.renderLists = SortedRenderListsInvoker.sodiumModernBackport$create(new ObjectArrayList<>());
        }

        ObjectArrayList<ChunkRenderList> lists = ((BackportSortedRenderLists) this.renderLists)
                .sodiumModernBackport$getLists();
        int presented = 0;
        int presentedFlags = 0;

        for (Map.Entry<RenderSection, LatePresentationCandidate> entry : captured.entrySet()) {
            RenderSection section = entry.getKey();

            if (section == null || section.isDisposed()) {
                continue;
            }

            // Bits inside the mask that are set now but were not set before. Example: old 0b001,
            // current 0b011 gives 0b010.
            int newFlags = section.getFlags()
                    & sodiumModernBackport$RENDER_FLAG_MASK
                    & ~(entry.getValue().oldFlags() & sodiumModernBackport$RENDER_FLAG_MASK);

            // Skips sections that gained no render bits or had no build job when the snapshot was
            // taken.
            if (newFlags == 0 || !entry.getValue().hasJob()) {
                continue;
            }

            // Blocking jobs are always shown now; others must pass the distance and visibility
            // test.
            boolean immediate = entry.getValue().blocking()
                    || this.sodiumModernBackport$isImmediatePresentationCandidate(section);

            if (!immediate) {
                continue;
            }

            RenderRegion region = section.getRegion();

            if (region == null) {
                continue;
            }

            ChunkRenderList list = region.getRenderList();
            // A list last used in an older frame is reset first so stale entries do not mix with
            // this frame's.
            if (list.getLastVisibleFrame() != this.lastUpdatedFrame) {
                list.reset(this.lastUpdatedFrame);
            }

            // Linear scan that stops a region's list being added twice when several of its
            // sections are presented.
            if (!lists.contains(list)) {
                lists.add(list);
            }

            ((BackportChunkRenderList) list).sodiumModernBackport$addFlags(section.getSectionIndex(), newFlags);
            presented++;
            // Counts flag bits, so one section gaining 0b011 adds 2.
            presentedFlags += Integer.bitCount(newFlags);
        }

        if (presented > 0) {
            // Sorts again because lists may have been appended out of distance order.
            this.sodiumModernBackport$sortAndPrepareRenderLists(this.sodiumModernBackport$cameraSection);
            SodiumBackportPatch.recordImmediatePresentation(presented, presentedFlags);
        }
    }

    /**
     * Three tiers by squared distance: under 256 is true, 4096 or more is false. In between, the
     * section or any of its six neighbours must have been visible in the last graph update.
     */
    @Unique
    private boolean sodiumModernBackport$isImmediatePresentationCandidate(RenderSection section) {
        float distanceSquared = section.getSquaredDistance(
                (float) this.sodiumModernBackport$cameraX,
                (float) this.sodiumModernBackport$cameraY,
                (float) this.sodiumModernBackport$cameraZ);

        if (distanceSquared < sodiumModernBackport$NEARBY_REBUILD_DISTANCE_SQ) {
            return true;
        }

        if (distanceSquared >= sodiumModernBackport$IMMEDIATE_PRESENT_DISTANCE_SQ) {
            return false;
        }

        return this.sodiumModernBackport$isSectionVisible(section)
                || this.sodiumModernBackport$isSectionVisible(section.adjacentDown)
                || this.sodiumModernBackport$isSectionVisible(section.adjacentUp)
                || this.sodiumModernBackport$isSectionVisible(section.adjacentNorth)
                || this.sodiumModernBackport$isSectionVisible(section.adjacentSouth)
                || this.sodiumModernBackport$isSectionVisible(section.adjacentWest)
                || this.sodiumModernBackport$isSectionVisible(section.adjacentEast);
    }

    @Unique
    private boolean sodiumModernBackport$isSectionVisible(RenderSection section) {
        // A null neighbour counts as visible, so a section missing any neighbour passes the middle
        // tier.
        return section == null || section.getLastVisibleFrame() == this.lastUpdatedFrame;
    }

    @Unique
    private void sodiumModernBackport$sortAndPrepareRenderLists(class_4076 cameraSection) {
        ObjectArrayList<ChunkRenderList> lists = ((BackportSortedRenderLists) this.renderLists).sodiumModernBackport$getLists();
        int size = lists.size();

        if (size == 0) {
            return;
        }

        // Grows to the next power of two at or above the size, with a minimum of 64. Example: size
        // 100 gives highestOneBit(99) = 64, shifted to 128.
        if (this.sodiumModernBackport$regionSortItems.length < size) {
            int capacity = Integer.highestOneBit(size - 1) << 1;
            this.sodiumModernBackport$regionSortItems = new int[Math.max(64, capacity)];
        }

        // Converts chunk coordinates to region coordinates: eight chunks wide on X and Z, four
        // tall on Y. Arithmetic shifts floor negatives, so chunk -1 lands in region -1.
        int cameraRegionX = cameraSection.method_10263() >> 3;
        int cameraRegionY = cameraSection.method_10264() >> 2;
        int cameraRegionZ = cameraSection.method_10260() >> 3;

        for (int i = 0; i < size; i++) {
            RenderRegion region = lists.get(i).getRegion();
            // Manhattan distance between regions, measured in regions.
            int x = Math.abs((region.getChunkX() >> 3) - cameraRegionX);
            int y = Math.abs((region.getChunkY() >> 2) - cameraRegionY);
            int z = Math.abs((region.getChunkZ() >> 3) - cameraRegionZ);

            // Region distance in the high bits, original list index in the low 16 bits
            this.sodiumModernBackport$regionSortItems[i] = ((x + y + z) << 16) | (i & 0xFFFF);
        }

        // Ascending sort of packed keys orders by distance, and equal distances by original index.
        // This keeps the result deterministic despite the unstable sort. Example: distance 2 at
        // index 5 packs to 0x20005.
        IntArrays.unstableSort(this.sodiumModernBackport$regionSortItems, 0, size);

        // Copy of the previous order, needed because the list is overwritten in place while
        // indices still refer to old positions.
        ObjectArrayList<ChunkRenderList> oldOrder = new ObjectArrayList<>(lists);
        for (int i = 0; i < size; i++) {
            lists.set(i, oldOrder.get(this.sodiumModernBackport$regionSortItems[i] & 0xFFFF));
        }
        SodiumBackportPatch.recordRegionListSort(size);

        // Each list then orders its own sections around the camera, reusing the shared scratch
        // buffer.
        for (ChunkRenderList list : lists) {
            ((BackportChunkRenderList) list).sodiumModernBackport$prepareForRender(cameraSection, this.sodiumModernBackport$sectionSortItems);
        }
    }
}
