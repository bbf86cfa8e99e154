/*
 * Adds a per-render-pass cache of draw batches to each render region and ties translucent index
 * resources to the region's section lifecycle. Batches are created on first request, emptied by
 * the clear methods and freed when the region is deleted. The region also reports the inverse of
 * how full it is. Removing a section releases its translucent index allocation, and each refresh
 * drops the indexed tessellation held by the device resources.
 */
package tribes33.sodiumbackportpatch.mixin;

import it.unimi.dsi.fastutil.objects.Reference2ReferenceOpenHashMap;

import java.util.Map;

import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.gl.device.MultiDrawBatch;
import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tribes33.sodiumbackportpatch.api.BackportIndexedRegionResources;
import tribes33.sodiumbackportpatch.api.BackportRegionCache;
import tribes33.sodiumbackportpatch.api.BackportTranslucentStorage;

@Mixin(value = RenderRegion.class, remap = false)
public abstract class RenderRegionMixin implements BackportRegionCache {
    @Shadow private int sectionCount;
    @Shadow private RenderRegion.DeviceResources resources;

    /**
     * Reference2ReferenceOpenHashMap compares keys by identity, so each pass instance gets its own
     * batch.
     */
    @Unique
    private final Map<TerrainRenderPass, MultiDrawBatch> sodiumModernBackport$cachedBatches = new Reference2ReferenceOpenHashMap<>();

    @Override
    public MultiDrawBatch sodiumModernBackport$getBatch(TerrainRenderPass pass) {
        // A batch is created on the first request for a pass, with capacity ModelQuadFacing.COUNT
        // * RenderRegion.REGION_SIZE + 1, and reused on later calls.
        return this.sodiumModernBackport$cachedBatches.computeIfAbsent(pass,
                ignored -> new MultiDrawBatch(ModelQuadFacing.COUNT * RenderRegion.REGION_SIZE + 1));
    }

    @Override
    public void sodiumModernBackport$clearBatch(TerrainRenderPass pass) {
        // A pass with no batch yet is ignored; clearing keeps the batch in the map for reuse.
        MultiDrawBatch batch = this.sodiumModernBackport$cachedBatches.get(pass);
        if (batch != null) {
            batch.clear();
        }
    }

    @Override
    public void sodiumModernBackport$clearAllBatches() {
        for (MultiDrawBatch batch : this.sodiumModernBackport$cachedBatches.values()) {
            batch.clear();
        }
    }

    @Override
    public float sodiumModernBackport$getFillFractionInv() {
        // An empty region returns 1.0, which avoids division by zero; a region holding half of
        // REGION_SIZE sections returns 2.0.
        return this.sectionCount == 0 ? 1.0f : (float) RenderRegion.REGION_SIZE / this.sectionCount;
    }

    @Inject(method = "removeSection", at = @At("HEAD"), remap = false)
    private void sodiumModernBackport$removeIndependentIndexData(RenderSection section, CallbackInfo ci) {
        // Runs at HEAD, so the section still belongs to the region; the storage is null when the
        // region holds no translucent data.
        SectionRenderDataStorage translucentStorage = ((RenderRegion) (Object) this)
                .getStorage(DefaultTerrainRenderPasses.TRANSLUCENT);
        if (translucentStorage != null) {
            int sectionIndex = section.getSectionIndex();
            BackportTranslucentStorage ext = (BackportTranslucentStorage) translucentStorage;
            ext.sodiumModernBackport$removeIndexAllocation(sectionIndex);
            // Besides freeing the allocation, the section's shared index usage is reset to 0.
            ext.sodiumModernBackport$setSharedIndexUsage(sectionIndex, 0);
        }
    }

    @Inject(method = "refresh", at = @At("HEAD"), remap = false)
    private void sodiumModernBackport$invalidateIndexedTessellationOnVertexResize(CommandList commandList, CallbackInfo ci) {
        // The indexed tessellation is discarded at the start of every refresh; the null check
        // skips regions without device resources.
        if (this.resources != null) {
            ((BackportIndexedRegionResources) this.resources).sodiumModernBackport$deleteIndexedTessellation(commandList);
        }
    }

    @Inject(method = "delete", at = @At("TAIL"), remap = false)
    private void sodiumModernBackport$deleteCachedBatches(CommandList commandList, CallbackInfo ci) {
        // Runs after the original delete; batches are freed and the map emptied, so a later
        // getBatch would create fresh ones.
        for (MultiDrawBatch batch : this.sodiumModernBackport$cachedBatches.values()) {
            batch.delete();
        }
        this.sodiumModernBackport$cachedBatches.clear();
    }
}
