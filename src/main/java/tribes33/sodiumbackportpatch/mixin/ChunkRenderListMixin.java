/*
 * Replaces the render list's add path with a 256-bit geometry bitmask, then sorts the marked
 * sections by distance from the camera. reset clears the bitmask and saves the previous geometry
 * count. add or sodiumModernBackport$addFlags then mark sections.
 * sodiumModernBackport$prepareForRender compares the count, bitmask and clamped camera cell with
 * the snapshot from the last sort, and skips the sort if nothing changed. Otherwise it clears
 * cached draw batches when that option is on and rebuilds sectionsWithGeometry by bucket sort.
 * Each entry point returns early when modernRenderLists is off, except the fallback branch in
 * addFlags.
 */
package tribes33.sodiumbackportpatch.mixin;

import java.util.Arrays;

import me.jellysquid.mods.sodium.client.render.chunk.LocalSectionIndex;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;

import net.minecraft.class_4076;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tribes33.sodiumbackportpatch.SodiumBackportPatch;
import tribes33.sodiumbackportpatch.api.BackportChunkRenderList;
import tribes33.sodiumbackportpatch.api.BackportRegionCache;

/**
 * Modern render list path: bitmask tracking + histogram sorting.
 *
 * <p>Sections with geometry are tracked in a 4-word bitmask and sorted with a
 * histogram bucket sort over discrete distance rings. Active only when
 * {@code modernRenderLists} is enabled.</p>
 */
@Mixin(value = ChunkRenderList.class, remap = false)
public abstract class ChunkRenderListMixin implements BackportChunkRenderList {
    @Shadow(remap = false)
    @Final
    private RenderRegion region;
    @Shadow(remap = false)
    @Final
    private byte[] sectionsWithGeometry;
    @Shadow(remap = false)
    private int sectionsWithGeometryCount;
    @Shadow(remap = false)
    @Final
    private byte[] sectionsWithSprites;
    @Shadow(remap = false)
    private int sectionsWithSpritesCount;
    @Shadow(remap = false)
    @Final
    private byte[] sectionsWithEntities;
    @Shadow(remap = false)
    private int sectionsWithEntitiesCount;
    @Shadow(remap = false)
    private int size;

    /**
     * One bit per local section index: word index >>> 6, bit index & 63, 4 × 64 = 256 bits, so
     * every index fits the byte arrays.
     */
    @Unique
    private final long[] sodiumModernBackport$geometryMap = new long[4];
    /**
     * Copy of the bitmask taken at the last sort; prepareForRender compares against it to detect a
     * changed set of sections.
     */
    @Unique
    private final long[] sodiumModernBackport$prevGeometryMap = new long[4];
    @Unique
    private int sodiumModernBackport$prevGeometryCount;
    /**
     * Starts outside the -1..8 range that prepareForRender produces, so the first call always
     * counts as a camera change and sorts.
     */
    @Unique
    private int sodiumModernBackport$lastCameraX = Integer.MIN_VALUE;
    @Unique
    private int sodiumModernBackport$lastCameraY = Integer.MIN_VALUE;
    @Unique
    private int sodiumModernBackport$lastCameraZ = Integer.MIN_VALUE;
    /**
     * Largest Manhattan distance after the sort's clamping is 7 + 3 + 7 = 17, so there are 18
     * bins.
     */
    @Unique
    private static final int sodiumModernBackport$HISTOGRAM_SIZE = 18;

    @Inject(method = "reset", at = @At("HEAD"), remap = false)
    private void sodiumModernBackport$rememberPreviousGeometry(int frame, CallbackInfo ci) {
        if (!SodiumBackportPatch.CONFIG.modernRenderLists) {
            return;
        }

        // Saved before the count is cleared, so prepareForRender can tell whether this frame's
        // geometry count differs from the last.
        this.sodiumModernBackport$prevGeometryCount = this.sectionsWithGeometryCount;
        Arrays.fill(this.sodiumModernBackport$geometryMap, 0L);
    }

    @Inject(method = "add", at = @At("HEAD"), cancellable = true, remap = false)
    private void sodiumModernBackport$modernAdd(RenderSection section, CallbackInfo ci) {
        if (!SodiumBackportPatch.CONFIG.modernRenderLists) {
            return;
        }

        // Checked before any write, so a full list never bumps size or the counters.
        if (this.size >= RenderRegion.REGION_SIZE) {
            throw new ArrayIndexOutOfBoundsException("Render list is full");
        }

        // Mark the section in the geometry bitmask
        this.size++;
        int index = section.getSectionIndex();
        int flags = section.getFlags();

        if (((flags >>> 0) & 1) != 0) {
            this.sodiumModernBackport$geometryMap[index >>> 6] |= 1L << (index & 63);
            this.sectionsWithGeometryCount++;
        }

        // The index is written without checking the flag, and the count advances only when flag
        // bit 2 is set. A skipped entry is overwritten by the next add.
        this.sectionsWithSprites[this.sectionsWithSpritesCount] = (byte) index;
        this.sectionsWithSpritesCount += (flags >>> 2) & 1;

        this.sectionsWithEntities[this.sectionsWithEntitiesCount] = (byte) index;
        this.sectionsWithEntitiesCount += (flags >>> 1) & 1;

        // Cancelling skips the original add, so geometry goes only into the bitmask;
        // sectionsWithGeometry is filled later by the sort.
        ci.cancel();
    }

    @Override
    public void sodiumModernBackport$addFlags(int index, int flags) {
        // With zero flags the section is not counted in size at all.
        if (flags == 0) {
            return;
        }

        this.size++;

        if (((flags >>> 0) & 1) != 0) {
            if (SodiumBackportPatch.CONFIG.modernRenderLists) {
                long bit = 1L << (index & 63);
                int mapIndex = index >>> 6;
                // Tests the bit first, so adding the same index twice leaves
                // sectionsWithGeometryCount unchanged.
                if ((this.sodiumModernBackport$geometryMap[mapIndex] & bit) == 0) {
                    this.sodiumModernBackport$geometryMap[mapIndex] |= bit;
                    this.sectionsWithGeometryCount++;
                }
            } else if (this.sectionsWithGeometryCount < this.sectionsWithGeometry.length) {
                this.sectionsWithGeometry[this.sectionsWithGeometryCount++] = (byte) index;
            }
        }

        if (((flags >>> 2) & 1) != 0
                && this.sectionsWithSpritesCount < this.sectionsWithSprites.length) {
            this.sectionsWithSprites[this.sectionsWithSpritesCount++] = (byte) index;
        }

        if (((flags >>> 1) & 1) != 0
                && this.sectionsWithEntitiesCount < this.sectionsWithEntities.length) {
            this.sectionsWithEntities[this.sectionsWithEntitiesCount++] = (byte) index;
        }
    }

    @Override
    public void sodiumModernBackport$prepareForRender(class_4076 cameraPos, int[] sortItems) {
        if (!SodiumBackportPatch.CONFIG.modernRenderLists) {
            return;
        }

        // The camera offset from the region is clamped to one cell beyond each edge. Any position
        // past an edge maps to the same value, so moving around outside the region causes no
        // re-sort.
        int rx = clamp(cameraPos.method_10263() - this.region.getChunkX(), -1, 8);
        int ry = clamp(cameraPos.method_10264() - this.region.getChunkY(), -1, 4);
        int rz = clamp(cameraPos.method_10260() - this.region.getChunkZ(), -1, 8);
        boolean countChanged = this.sodiumModernBackport$prevGeometryCount != this.sectionsWithGeometryCount;
        boolean cameraChanged = rx != this.sodiumModernBackport$lastCameraX
                || ry != this.sodiumModernBackport$lastCameraY
                || rz != this.sodiumModernBackport$lastCameraZ;
        boolean mapChanged = !Arrays.equals(this.sodiumModernBackport$geometryMap, this.sodiumModernBackport$prevGeometryMap);

        // When nothing changed, the sectionsWithGeometry order from the previous sort is kept as
        // is.
        if (!countChanged && !cameraChanged && !mapChanged) {
            return;
        }

        if (SodiumBackportPatch.CONFIG.drawBatchCaching) {
            ((BackportRegionCache) this.region).sodiumModernBackport$clearAllBatches();
            // Reports one reason only, by priority: a count change, then a bitmask change, then
            // the camera cell.
            SodiumBackportPatch.recordCacheInvalidation(countChanged
                    ? "geometry-count"
                    : mapChanged
                            ? "geometry-map"
                            : "camera-section");
        }

        // Snapshot taken before sorting, so the next call compares against exactly the state that
        // was sorted.
        this.sodiumModernBackport$prevGeometryCount = this.sectionsWithGeometryCount;
        System.arraycopy(this.sodiumModernBackport$geometryMap,
                0,
                this.sodiumModernBackport$prevGeometryMap,
                0,
                this.sodiumModernBackport$geometryMap.length);
        this.sodiumModernBackport$lastCameraX = rx;
        this.sodiumModernBackport$lastCameraY = ry;
        this.sodiumModernBackport$lastCameraZ = rz;

        this.sodiumModernBackport$sortSections(rx, ry, rz, sortItems);
    }

    @Unique
    private void sodiumModernBackport$sortSections(int rx, int ry, int rz, int[] sortItems) {
        if (this.sectionsWithGeometryCount == 0) {
            return;
        }

        // With a single section there is nothing to order. The lowest set bit, found by word, is
        // that section's index, e.g. bit 5 in word 2 gives 5 + 128 = 133.
        if (this.sectionsWithGeometryCount == 1) {
            for (int mapIndex = 0; mapIndex < this.sodiumModernBackport$geometryMap.length; mapIndex++) {
                long map = this.sodiumModernBackport$geometryMap[mapIndex];
                if (map != 0) {
                    this.sectionsWithGeometry[0] = (byte) (Long.numberOfTrailingZeros(map) + (mapIndex << 6));
                    return;
                }
            }
            return;
        }

        // Brings the -1 and 8 (or 4) edge values into the grid. A camera at rx = -1 measures
        // distance as if it stood at column 0, which keeps distance below 18.
        rx = clamp(rx, 0, 7);
        ry = clamp(ry, 0, 3);
        rz = clamp(rz, 0, 7);

        int[] histogram = new int[sodiumModernBackport$HISTOGRAM_SIZE];
        int count = 0;

        for (int mapIndex = 0; mapIndex < this.sodiumModernBackport$geometryMap.length; mapIndex++) {
            long map = this.sodiumModernBackport$geometryMap[mapIndex];
            int mapOffset = mapIndex << 6;

            while (map != 0) {
                int index = Long.numberOfTrailingZeros(map) + mapOffset;
                map &= map - 1; // clear lowest set bit

                int distance = Math.abs(LocalSectionIndex.unpackX(index) - rx)
                        + Math.abs(LocalSectionIndex.unpackY(index) - ry)
                        + Math.abs(LocalSectionIndex.unpackZ(index) - rz);

                histogram[distance]++;
                // Packs the distance above the 8-bit index. sortItems must hold at least
                // sectionsWithGeometryCount entries.
                sortItems[count++] = (distance << 8) | index;
            }
        }

        // After the prefix sum, each bin holds the end offset of its slice. Example: counts [1, 2,
        // 0, …] become [1, 3, 3, …], so distance 1 owns slots 1 and 2.
        for (int i = 1; i < histogram.length; i++) {
            // Compute index offsets for histogram bins
            histogram[i] += histogram[i - 1];
        }

        for (int i = 0; i < count; i++) {
            int item = sortItems[i];
            int distance = item >>> 8;
            // Decrementing before writing fills each slice from its end. Nearer buckets come
            // first, but within one bucket the bit-scan order is reversed: in the example, the
            // first distance-1 item lands in slot 2. The byte cast keeps only the index bits.
            this.sectionsWithGeometry[--histogram[distance]] = (byte) item;
        }

        SodiumBackportPatch.recordSectionListSort(count);
    }

    @Unique
    private static int clamp(int value, int min, int max) {
        // Math.min caps at max first, then Math.max lifts to min; callers always pass min < max.
        return Math.max(min, Math.min(max, value));
    }
}
