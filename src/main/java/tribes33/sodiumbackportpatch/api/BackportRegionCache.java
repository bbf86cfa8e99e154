package tribes33.sodiumbackportpatch.api;

import me.jellysquid.mods.sodium.client.gl.device.MultiDrawBatch;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

/**
 * Per-pass batch cache; clearBatch drops one pass and clearAllBatches drops every pass.
 */
public interface BackportRegionCache {
    /**
     * Return the draw batch for the given terrain pass.
     */
    MultiDrawBatch sodiumModernBackport$getBatch(TerrainRenderPass pass);

    void sodiumModernBackport$clearBatch(TerrainRenderPass pass);

    void sodiumModernBackport$clearAllBatches();

    /**
     * Inverse fraction of arena storage used by the owning region.
     */
    float sodiumModernBackport$getFillFractionInv();
}
