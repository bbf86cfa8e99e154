/*
 * Tracks index buffer segments for each section slot of a region's SectionRenderDataStorage. A
 * slot either owns a dedicated index segment with an element count, or draws from one shared index
 * segment sized in quads. Setting a dedicated segment zeroes the slot's shared usage, and setting
 * positive shared usage deletes the dedicated segment. When usage changes in a way the shared
 * segment may not fit, a flag is raised. Callers then read the required capacity and install a new
 * segment with setSharedIndexAllocation, which clears the flag. Deleting the storage frees every
 * segment.
 */
package tribes33.sodiumbackportpatch.mixin;

import java.util.Arrays;

import me.jellysquid.mods.sodium.client.gl.arena.GlBufferSegment;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tribes33.sodiumbackportpatch.api.BackportTranslucentStorage;

@Mixin(value = SectionRenderDataStorage.class, remap = false)
public abstract class SectionRenderDataStorageTranslucencyMixin implements BackportTranslucentStorage {
    /**
     * Indexed by section index, 0 to REGION_SIZE - 1, like the two arrays below.
     */
    @Unique
    private final GlBufferSegment[] sodiumModernBackport$indexAllocations = new GlBufferSegment[RenderRegion.REGION_SIZE];
    @Unique
    private final int[] sodiumModernBackport$indexElementCounts = new int[RenderRegion.REGION_SIZE];
    /**
     * Quad count each slot draws from the shared index; 0 means the slot does not use it.
     */
    @Unique
    private final int[] sodiumModernBackport$sharedIndexUsage = new int[RenderRegion.REGION_SIZE];
    @Unique
    private GlBufferSegment sodiumModernBackport$sharedIndexAllocation;
    @Unique
    private int sodiumModernBackport$sharedQuadCapacity;
    @Unique
    private boolean sodiumModernBackport$needsSharedIndexUpdate;

    @Override
    public GlBufferSegment sodiumModernBackport$getIndexAllocation(int sectionIndex) {
        return this.sodiumModernBackport$indexAllocations[sectionIndex];
    }

    @Override
    public void sodiumModernBackport$setIndexAllocation(int sectionIndex, GlBufferSegment allocation, int elementCount) {
        // Replacing a segment deletes the previous one, unless the same object is passed again.
        GlBufferSegment old = this.sodiumModernBackport$indexAllocations[sectionIndex];
        if (old != null && old != allocation) {
            old.delete();
        }
        this.sodiumModernBackport$indexAllocations[sectionIndex] = allocation;
        this.sodiumModernBackport$indexElementCounts[sectionIndex] = elementCount;
        // A non-null dedicated segment takes the slot off the shared index. A null one leaves
        // shared usage as it is.
        if (allocation != null) {
            this.sodiumModernBackport$setSharedIndexUsage(sectionIndex, 0);
        }
    }

    @Override
    public void sodiumModernBackport$removeIndexAllocation(int sectionIndex) {
        GlBufferSegment old = this.sodiumModernBackport$indexAllocations[sectionIndex];
        if (old != null) {
            old.delete();
        }
        this.sodiumModernBackport$indexAllocations[sectionIndex] = null;
        this.sodiumModernBackport$indexElementCounts[sectionIndex] = 0;
    }

    @Override
    public int sodiumModernBackport$getIndexElementCount(int sectionIndex) {
        return this.sodiumModernBackport$indexElementCounts[sectionIndex];
    }

    @Override
    public boolean sodiumModernBackport$isUsingSharedIndex(int sectionIndex) {
        return this.sodiumModernBackport$sharedIndexUsage[sectionIndex] > 0;
    }

    @Override
    public int sodiumModernBackport$getSharedIndexUsage(int sectionIndex) {
        return this.sodiumModernBackport$sharedIndexUsage[sectionIndex];
    }

    @Override
    public void sodiumModernBackport$setSharedIndexUsage(int sectionIndex, int quadCount) {
        // Negative counts clamp to 0, and an unchanged count returns without raising the flag.
        quadCount = Math.max(0, quadCount);
        int old = this.sodiumModernBackport$sharedIndexUsage[sectionIndex];
        if (old == quadCount) {
            return;
        }

        // Moving onto the shared index frees the slot's dedicated segment.
        if (quadCount > 0) {
            this.sodiumModernBackport$removeIndexAllocation(sectionIndex);
        }

        // Flag a shared index update when usage outgrows the capacity, when the
        // previous usage matched the capacity, or when no shared segment exists yet.
        this.sodiumModernBackport$sharedIndexUsage[sectionIndex] = quadCount;
        boolean growBeyondCapacity = quadCount > this.sodiumModernBackport$sharedQuadCapacity;
        // If the old usage equalled the capacity, this slot may have set the capacity, so
        // shrinking it may lower the required size. For example, with capacity 100, going from 100
        // to 40 raises the flag, while going from 10 to 30 with an existing segment does not.
        boolean freshAllocation = old == this.sodiumModernBackport$sharedQuadCapacity;
        boolean allocatedButMissingSegment = quadCount > 0 && this.sodiumModernBackport$sharedIndexAllocation == null;
        if (growBeyondCapacity || freshAllocation || allocatedButMissingSegment) {
            this.sodiumModernBackport$needsSharedIndexUpdate = true;
        }
    }

    @Override
    public boolean sodiumModernBackport$needsSharedIndexUpdate() {
        return this.sodiumModernBackport$needsSharedIndexUpdate;
    }

    @Override
    public int sodiumModernBackport$getRequiredSharedQuadCapacity() {
        // Returns the largest usage over all slots, which is 0 when no slot uses the shared index.
        int max = 0;
        for (int usage : this.sodiumModernBackport$sharedIndexUsage) {
            max = Math.max(max, usage);
        }
        return max;
    }

    @Override
    public int sodiumModernBackport$getSharedQuadCapacity() {
        return this.sodiumModernBackport$sharedQuadCapacity;
    }

    @Override
    public GlBufferSegment sodiumModernBackport$getSharedIndexAllocation() {
        return this.sodiumModernBackport$sharedIndexAllocation;
    }

    @Override
    public void sodiumModernBackport$setSharedIndexAllocation(GlBufferSegment allocation, int quadCapacity) {
        // Replacing the segment deletes the previous one, unless the same object is passed. The
        // flag is cleared, so the given capacity should cover getRequiredSharedQuadCapacity.
        if (this.sodiumModernBackport$sharedIndexAllocation != null && this.sodiumModernBackport$sharedIndexAllocation != allocation) {
            this.sodiumModernBackport$sharedIndexAllocation.delete();
        }
        this.sodiumModernBackport$sharedIndexAllocation = allocation;
        this.sodiumModernBackport$sharedQuadCapacity = Math.max(0, quadCapacity);
        this.sodiumModernBackport$needsSharedIndexUpdate = false;
    }

    @Override
    public void sodiumModernBackport$clearSharedIndexAllocation() {
        if (this.sodiumModernBackport$sharedIndexAllocation != null) {
            this.sodiumModernBackport$sharedIndexAllocation.delete();
            this.sodiumModernBackport$sharedIndexAllocation = null;
        }
        this.sodiumModernBackport$sharedQuadCapacity = 0;
        // If any slot still uses the shared index, the flag is raised again so a new segment gets
        // allocated.
        this.sodiumModernBackport$needsSharedIndexUpdate = this.sodiumModernBackport$getRequiredSharedQuadCapacity() > 0;
    }

    @Inject(
            method = "delete",
            at = @At("HEAD"),
            remap = false
    )
    private void sodiumModernBackport$deleteIndexes(CallbackInfo ci) {
        for (int i = 0; i < this.sodiumModernBackport$indexAllocations.length; i++) {
            GlBufferSegment allocation = this.sodiumModernBackport$indexAllocations[i];
            if (allocation != null) {
                allocation.delete();
            }
        }
        Arrays.fill(this.sodiumModernBackport$indexAllocations, null);
        Arrays.fill(this.sodiumModernBackport$indexElementCounts, 0);
        Arrays.fill(this.sodiumModernBackport$sharedIndexUsage, 0);
        // Usage is already zeroed, so the required capacity is 0 and no update is pending.
        this.sodiumModernBackport$clearSharedIndexAllocation();
        this.sodiumModernBackport$needsSharedIndexUpdate = false;
    }
}
