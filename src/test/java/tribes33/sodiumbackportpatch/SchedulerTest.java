/*
 * Tests how the mod's build scheduler handles rebuilds during an update. Each test starts a small
 * client with an important-rebuild defer mode, changes blocks, queues rebuilds and runs a frame.
 * It then calls updateChunks and inspects the sections' job states. In the important-rebuild tests
 * every builder thread is first parked in a job waiting on the release latch. A rebuild can then
 * finish in time only if the update takes and runs it itself. The latch opens after each test so
 * the parked workers end.
 */
package tribes33.sodiumbackportpatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.jellysquid.mods.sodium.client.render.chunk.ChunkUpdateType;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder;
import me.jellysquid.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask;
import me.jellysquid.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderTask;
import me.jellysquid.mods.sodium.client.util.task.CancellationToken;

import net.minecraft.class_638.Block;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import tribes33.sodiumbackportpatch.api.BackportJobState;
import tribes33.sodiumbackportpatch.scheduling.SchedulerRegistry;

class SchedulerTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh, closed latch.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Main client;
    /**
     * Holds the next frame number, continued from where settling stopped.
     */
    private int frame;

    @Test
    void inZeroFramesAnImportantRebuildIsBuiltWithinTheSameUpdate() throws InterruptedException {
        RenderSection section = changeNearTheCamera("zero_frames");
        holdTheWorkers();

        // Unlike the last test's call with true, this passes false and runs a regular update.
        this.client.sections.updateChunks(false);

        BackportJobState job = (BackportJobState) section.getBuildCancellationToken();
        // With the workers held, finishing here means the update ran the job itself, and the job
        // records that it blocked.
        assertTrue(job.sodiumModernBackport$isBlocking());
        assertTrue(job.sodiumModernBackport$isFinished());
    }

    @Test
    void inOneFrameAnImportantRebuildIsAwaitedTheNextFrame() throws InterruptedException {
        RenderSection section = changeNearTheCamera("one_frame");
        // The counter is read before the update, so only this test's deferral is counted.
        long deferred = SodiumBackportPatch.IMPORTANT_DEFERRED.sum();
        holdTheWorkers();

        this.client.sections.updateChunks(false);
        BackportJobState job = (BackportJobState) section.getBuildCancellationToken();
        // Not awaited in the frame that queued it, so it waits behind the held workers.
        assertFalse(job.sodiumModernBackport$isFinished());
        // The second update stands for the next frame, when the deferred job is awaited.
        this.client.sections.updateChunks(false);

        // A job awaited in the following frame is not marked blocking, and the deferred counter
        // rises by exactly one.
        assertFalse(job.sodiumModernBackport$isBlocking());
        assertTrue(job.sodiumModernBackport$isFinished());
        assertEquals(1, SodiumBackportPatch.IMPORTANT_DEFERRED.sum() - deferred);
    }

    @Test
    void aSmallBudgetLeavesWorkQueued() {
        start("always");
        // Once builds of any size are expected to take ten seconds, one job uses up a frame's
        // budget; older samples fade out of the fit.
        for (int i = 0; i < 200; i++) {
            // i % 2 * 100_000L alternates sizes 0 and 100000, so the fit sees small and large
            // builds at the same ten-second cost.
            SchedulerRegistry.get(this.client.sections.getRegions()).jobEstimator.addSample(ChunkBuilderMeshingTask.class, i % 2 * 100_000L, 10_000_000_000L);
        }
        for (int x = 0; x <= 2; x++) {
            // x * 16 + 4 puts one block in each of sections x = 0, 1 and 2, all at section z 1
            // since 20 / 16 is 1. None of these rebuilds is marked important.
            this.client.world.setBlock(x * 16 + 4, 5, 20, Block.GLASS);
            this.client.sections.scheduleRebuild(x, 0, 1, false);
        }
        this.client.frame(this.frame++);

        this.client.sections.updateChunks(false);

        int waiting = 0;
        for (int x = 0; x <= 2; x++) {
            // A section still pending REBUILD after the update was not taken within the budget,
            // and two of the three must still wait.
            if (this.client.sections.getSection(x, 0, 1).getPendingUpdate() == ChunkUpdateType.REBUILD) {
                waiting++;
            }
        }
        assertEquals(2, waiting);
    }

    @Test
    void anImmediateUpdateBuildsEveryQueuedSectionBeforeItReturns() {
        start("always");
        for (int x = 0; x <= 2; x++) {
            this.client.world.setBlock(x * 16 + 4, 5, 20, Block.GLASS);
            // Only the middle section is marked important, so the immediate update must also
            // finish the two regular ones.
            this.client.sections.scheduleRebuild(x, 0, 1, x == 1);
        }
        this.client.frame(this.frame++);

        this.client.sections.updateChunks(true);

        for (int x = 0; x <= 2; x++) {
            BackportJobState job = (BackportJobState) this.client.sections.getSection(x, 0, 1).getBuildCancellationToken();
            assertTrue(job.sodiumModernBackport$isFinished());
        }
    }

    @AfterEach
    void releaseTheWorkers() {
        this.release.countDown();
    }

    /**
     * Every builder worker waits in a job of its own until the test ends, so a section is built
     * within a frame only if the mod's wait takes its job from the queue, whatever the workers'
     * speed.
     */
    private void holdTheWorkers() throws InterruptedException {
        ChunkBuilder builder = this.client.sections.getBuilder();
        // The started latch lets the method return only once every worker is inside a held job.
        CountDownLatch started = new CountDownLatch(builder.getTotalThreadCount());
        for (int i = 0; i < builder.getTotalThreadCount(); i++) {
            builder.scheduleTask(new ChunkBuilderTask<Object>() {
                @Override
                public Object execute(ChunkBuildContext context, CancellationToken cancellationToken) {
                    started.countDown();
                    try {
                        SchedulerTest.this.release.await();
                    } catch (InterruptedException e) {
                        // Restoring the interrupt flag keeps the interrupt visible to the worker
                        // after the job returns.
                        Thread.currentThread().interrupt();
                    }
                    return null;
                }
            }, false, result -> { });
        }
        // Five seconds bounds the wait, so a worker that never starts fails the test instead of
        // hanging it.
        assertTrue(started.await(5, TimeUnit.SECONDS));
    }

    private void start(String deferMode) {
        // The mode is set before the client is created, and each test picks its own.
        SodiumBackportPatch.CONFIG.importantRebuildDeferMode = deferMode;
        this.client = TestWorld.client("render-distance 3", "loaded 0 0 0 2 1 2", "fill stone 0 0 0 47 0 47",
                "camera 0 24.5 30 24.5 0 90");
        // settle returns the next frame number, so later frames continue the sequence.
        this.frame = TestWorld.settle(this.client, 0);
    }

    /**
     * A block placed next to the camera, as the player does; the frame's graph update queues the
     * section as an important rebuild.
     */
    private RenderSection changeNearTheCamera(String deferMode) {
        start(deferMode);
        // The block at x 24, z 26 lies in section (1, 0, 1), since 24 / 16 and 26 / 16 both give
        // 1.
        this.client.world.setBlock(24, 4, 26, Block.GLASS);
        this.client.sections.scheduleRebuild(1, 0, 1, true);
        this.client.frame(this.frame++);
        return this.client.sections.getSection(1, 0, 1);
    }
}
