/*
 * Checks that the solid pass's draw batch is reused on an unchanged frame and invalidated by a
 * mesh upload. A single stone block is settled, an unchanged frame must be a cache hit, and adding
 * a block must leave the batch unfilled until the next frame refills it with a miss. A second test
 * shows that a batch filled from sorted translucent indices is refilled once modern translucency
 * is off, drawing the same vertices as the uncached path.
 */
package tribes33.sodiumbackportpatch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.jellysquid.mods.sodium.client.gl.device.RenderDevice;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;

import net.minecraft.class_638.Block;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

import tribes33.sodiumbackportpatch.api.BackportBatchState;
import tribes33.sodiumbackportpatch.api.BackportRegionCache;

class DrawBatchCacheTest {
    @Test
    void anUnchangedFrameReusesTheFilledBatchAndAMeshUploadInvalidatesIt() {
        Main client = TestWorld.client("render-distance 2", "loaded 0 0 0 1 1 1", "block stone 8 8 8",
                "camera 0 20.5 20.5 20.5 135 35");
        int frame = TestWorld.settle(client, 0);
        // The region itself exposes the cached batches through the backport interface.
        BackportRegionCache region = (BackportRegionCache) client.sections.getSection(0, 0, 0).getRegion();
        long hits = SodiumBackportPatch.CACHE_HITS.sum();
        long misses = SodiumBackportPatch.CACHE_MISSES.sum();

        List<RenderDevice.DrawCall> reused = client.frame(frame++);

        assertEquals(1, SodiumBackportPatch.CACHE_HITS.sum() - hits);
        assertEquals(0, SodiumBackportPatch.CACHE_MISSES.sum() - misses);
        // 18 vertices is three faces at six each.
        assertEquals(18, reused.get(0).vertices().length);

        // The rebuild must be built and uploaded before the assertion. The upload is what should
        // clear the batch's filled state.
        client.world.setBlock(9, 8, 8, Block.STONE);
        client.sections.scheduleRebuild(0, 0, 0, false);
        client.frame(frame++);
        client.sections.updateChunks(false);
        TestWorld.awaitBuilds(client);
        client.sections.uploadChunks();

        assertFalse(((BackportBatchState) region.sodiumModernBackport$getBatch(DefaultTerrainRenderPasses.SOLID)).sodiumModernBackport$isFilled());
        misses = SodiumBackportPatch.CACHE_MISSES.sum();
        List<RenderDevice.DrawCall> refilled = client.frame(frame);
        assertEquals(1, SodiumBackportPatch.CACHE_MISSES.sum() - misses);
        assertTrue(((BackportBatchState) region.sodiumModernBackport$getBatch(DefaultTerrainRenderPasses.SOLID)).sodiumModernBackport$isFilled());
        // The second block adds its own +x face and the tops and fronts of both.
        assertEquals(30, refilled.get(0).vertices().length);
    }

    @Test
    void aBatchFilledFromSortedIndicesIsRefilledFromTheSharedIndexWhenTranslucencyTurnsOff() {
        // Command combining is off for this test, so the stock and refilled draws are compared
        // without merged commands.
        SodiumBackportPatch.CONFIG.drawCommandCombining = false;
        // Two glass boxes (sorted) in one region.
        Main client = TestWorld.client("loaded 0 0 0 1 1 1", "fill glass 4 4 4 7 7 7", "fill glass 20 4 4 23 7 7", "camera 0 0 0 0 0 0");
        float[] camera = TestWorld.pose(16.5f, 24.5f, 16.5f, 0, 90);
        int frame = TestWorld.settleSeeingAll(client, 0, camera);
        // With modern translucency and batch caching both off, this frame gives the reference draw
        // for the shared index.
        SodiumBackportPatch.CONFIG.modernTranslucency = false;
        SodiumBackportPatch.CONFIG.drawBatchCaching = false;
        List<RenderDevice.DrawCall> stock = TestWorld.frameSeeingAll(client, frame++, camera);
        long invalidations = SodiumBackportPatch.CACHE_INVALIDATIONS.sum();

        SodiumBackportPatch.CONFIG.drawBatchCaching = true;
        // The batch filled earlier from sorted indices no longer fits the disabled translucency
        // mode. Re-enabling caching must invalidate it exactly once and refill it to match the
        // reference.
        List<RenderDevice.DrawCall> refilled = TestWorld.frameSeeingAll(client, frame, camera);

        assertEquals(1, SodiumBackportPatch.CACHE_INVALIDATIONS.sum() - invalidations);
        assertArrayEquals(stock.get(0).vertices(), refilled.get(0).vertices());
    }
}
