/*
 * Exercises worker-side translucent resorting of a 4-block glass box in section 0, 0, 0. Each test
 * first settles the box as seen from the east, then views it from the west, so its quads need a
 * new back-to-front order. The tests check that a sort is scheduled and changes the uploaded
 * order, that requests queued while every worker is blocked collapse into one upload for the
 * latest camera, and that an in-flight limit of zero holds requests back and keeps the old order.
 * Counters are read as deltas from a baseline.
 */
package tribes33.sodiumbackportpatch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import me.jellysquid.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderTask;
import me.jellysquid.mods.sodium.client.util.task.CancellationToken;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

class AsyncResortTest {
    /**
     * A glass box more than 25 blocks from the camera, which therefore sorts on the workers
     * without the same-frame wait.
     */
    private static final float[] EAST = TestWorld.pose(40.5f, 6.5f, 6.5f, 90, 0);
    /**
     * The box spans x 4 to 8 with its centre at 6. EAST is 34.5 blocks from that centre and WEST
     * is 36.5, so both lie beyond 25.
     */
    private static final float[] WEST = TestWorld.pose(-30.5f, 6.5f, 6.5f, -90, 0);

    private final Main client = TestWorld.client("loaded -2 0 0 2 0 0", "fill glass 4 4 4 7 7 7", "camera 0 0 0 0 0 0");
    private final RenderSection box = this.client.sections.getSection(0, 0, 0);
    private int frame;

    @Test
    void crossingAQuadPlaneSortsOnAWorkerAndItsUploadChangesTheOrder() {
        this.frame = TestWorld.settleSeeingAll(this.client, 0, EAST);
        // Order uploaded for the east view, compared below with the order after the west view.
        int[] before = TestWorld.uploadedQuadOrder(this.box);
        long scheduled = SodiumBackportPatch.CONVERGENCE_ASYNC_SORTS.sum();

        int[] after = this.sortFrom(WEST);

        assertTrue(SodiumBackportPatch.CONVERGENCE_ASYNC_SORTS.sum() > scheduled);
        assertFalse(Arrays.equals(before, after));
        // Seen from the west, the box's east faces (mesh quads 0 to 15) are behind it.
        for (int i = 0; i < 16; i++) {
            assertTrue(after[i] < 16, "east faces first");
        }
    }

    @Test
    void requestsMadeWhileTheWorkersAreBusyCoalesceIntoTheLatest() throws Exception {
        this.frame = TestWorld.settleSeeingAll(this.client, 0, EAST);
        CountDownLatch release = new CountDownLatch(1);
        // One Blocker per worker thread, each waiting on the latch. No sort can start until
        // release is counted down.
        for (int i = 0; i < this.client.sections.getBuilder().getTotalThreadCount(); i++) {
            this.client.sections.getBuilder().scheduleTask(new Blocker(release), true, result -> { });
        }
        long coalesced = SodiumBackportPatch.HARDENING_ASYNC_SORT_COALESCED.sum();
        long uploads = SodiumBackportPatch.CONVERGENCE_ASYNC_SORT_UPLOADS.sum();

        // Two west-side views at different heights queue sort requests while the workers are held.
        // These should coalesce rather than each produce an upload.
        TestWorld.frameSeeingAll(this.client, this.frame++, TestWorld.pose(-30.5f, 20.5f, 6.5f, -90, 0));
        TestWorld.frameSeeingAll(this.client, this.frame++, TestWorld.pose(-30.5f, -8.5f, 6.5f, -90, 0));
        release.countDown();
        int[] order = this.sortFrom(WEST);

        assertTrue(SodiumBackportPatch.HARDENING_ASYNC_SORT_COALESCED.sum() - coalesced >= 1);
        // Exactly one upload from the coalesced requests, ordered for the last camera that
        // sortFrom uses.
        assertEquals(1, SodiumBackportPatch.CONVERGENCE_ASYNC_SORT_UPLOADS.sum() - uploads);
        for (int i = 0; i < 16; i++) {
            assertTrue(order[i] < 16, "sorted for the latest camera");
        }
    }

    @Test
    void atTheInFlightLimitOrdinaryRequestsWaitAndTheOldOrderStays() {
        this.frame = TestWorld.settleSeeingAll(this.client, 0, EAST);
        int[] before = TestWorld.uploadedQuadOrder(this.box);
        // CONFIG is static and shared, so the limit is set back to 256 in the finally block to
        // keep later tests unaffected.
        SodiumBackportPatch.CONFIG.maxAsyncSortsInFlight = 0;
        long scheduled = SodiumBackportPatch.CONVERGENCE_ASYNC_SORTS.sum();
        long held = SodiumBackportPatch.HARDENING_ASYNC_SORT_BACKPRESSURE.sum();

        try {
            for (int i = 0; i < 3; i++) {
                TestWorld.frameSeeingAll(this.client, this.frame++, WEST);
                TestWorld.awaitBuilds(this.client);
            }
        } finally {
            SodiumBackportPatch.CONFIG.maxAsyncSortsInFlight = 256;
        }

        // No sort was scheduled while the limit was zero, but the backpressure counter shows
        // requests were held back.
        assertEquals(scheduled, SodiumBackportPatch.CONVERGENCE_ASYNC_SORTS.sum());
        assertTrue(SodiumBackportPatch.HARDENING_ASYNC_SORT_BACKPRESSURE.sum() > held);
        assertArrayEquals(before, TestWorld.uploadedQuadOrder(this.box));
    }

    /**
     * Frames from the camera until a worker's sort of the box was uploaded.
     */
    private int[] sortFrom(float[] camera) {
        long uploads = SodiumBackportPatch.CONVERGENCE_ASYNC_SORT_UPLOADS.sum();
        // At most 200 frames. The loop stops once the upload counter moves, and otherwise returns
        // whatever order was uploaded last so the caller's assertions decide.
        for (int i = 0; i < 200 && SodiumBackportPatch.CONVERGENCE_ASYNC_SORT_UPLOADS.sum() == uploads; i++) {
            TestWorld.frameSeeingAll(this.client, this.frame++, camera);
            TestWorld.awaitBuilds(this.client);
        }
        return TestWorld.uploadedQuadOrder(this.box);
    }

    private static final class Blocker extends ChunkBuilderTask<Object> {
        private final CountDownLatch release;

        private Blocker(CountDownLatch release) {
            this.release = release;
        }

        @Override
        public Object execute(ChunkBuildContext context, CancellationToken cancellationToken) {
            // The task blocks its worker until the latch opens. On interrupt it restores the flag
            // and returns, so the worker is not left stuck.
            try {
                this.release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }
}
