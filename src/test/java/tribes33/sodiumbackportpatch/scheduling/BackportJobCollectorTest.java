package tribes33.sodiumbackportpatch.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder;
import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkJob;
import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkJobResult;
import me.jellysquid.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderTask;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;
import me.jellysquid.mods.sodium.client.util.task.CancellationToken;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import tribes33.sodiumbackportpatch.api.BackportTaskState;

// A wait that never returns must fail the test instead of hanging the build.
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class BackportJobCollectorTest {
    private final List<ChunkJobResult<ChunkBuildOutput>> sink = new CopyOnWriteArrayList<>();

    @Test
    void finiteBudgetIsExhaustedOnceTheChargedDurationReachesIt() {
        // No worker threads, so the jobs only carry their estimates.
        ChunkBuilder builder = new ChunkBuilder(0);
        BackportJobCollector collector = new BackportJobCollector(100L, this.sink::add);

        collector.add(job(builder, 60L, () -> null));
        collector.add(job(builder, 39L, () -> null));
        assertTrue(collector.hasBudgetRemaining());
        collector.add(job(builder, 1L, () -> null));
        assertFalse(collector.hasBudgetRemaining());
        // A negative estimate must not hand budget back.
        collector.add(job(builder, -50L, () -> null));
        assertFalse(collector.hasBudgetRemaining());
    }

    @Test
    void chargedDurationSaturatesInsteadOfOverflowing() {
        ChunkBuilder builder = new ChunkBuilder(0);
        BackportJobCollector collector = new BackportJobCollector(Long.MAX_VALUE - 1L, this.sink::add);

        collector.add(job(builder, Long.MAX_VALUE / 2L + 1L, () -> null));
        collector.add(job(builder, Long.MAX_VALUE / 2L + 1L, () -> null));

        assertFalse(collector.hasBudgetRemaining());
    }

    @Test
    void unlimitedBudgetIsNeverExhausted() {
        ChunkBuilder builder = new ChunkBuilder(0);
        BackportJobCollector collector = new BackportJobCollector(Long.MAX_VALUE, this.sink::add);

        for (int i = 0; i < 3; i++) {
            collector.add(job(builder, Long.MAX_VALUE, () -> null));
        }

        assertTrue(collector.hasBudgetRemaining());
    }

    @Test
    void awaitRunsUnstartedJobsAndPassesTheirResultsToTheSink() {
        ChunkBuilder builder = new ChunkBuilder(0);
        ChunkBuildOutput output = output();
        BackportJobCollector collector = new BackportJobCollector(Long.MAX_VALUE, this.sink::add);
        collector.add(builder.scheduleTask(task(0L, () -> output), false, collector::onJobFinished));

        collector.awaitCompletion(builder);

        assertEquals(1, this.sink.size());
        assertSame(output, this.sink.get(0).unwrap());
    }

    @Test
    void awaitBlocksUntilARunningJobFinishesAndStealsTheQueuedOne() throws InterruptedException {
        ChunkBuilder builder = new ChunkBuilder(1);
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Thread[] queuedRanOn = new Thread[1];
        BackportJobCollector collector = new BackportJobCollector(Long.MAX_VALUE, this.sink::add);
        collector.add(builder.scheduleTask(task(0L, () -> {
            started.countDown();
            awaitQuietly(release);
            return output();
        }), false, collector::onJobFinished));
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // The only worker is busy, so this job stays queued until the waiting thread takes it.
        collector.add(builder.scheduleTask(task(0L, () -> {
            queuedRanOn[0] = Thread.currentThread();
            return output();
        }), false, collector::onJobFinished));
        Thread releaser = new Thread(() -> {
            sleepQuietly(200L);
            release.countDown();
        });
        releaser.start();

        collector.awaitCompletion(builder);

        assertEquals(2, this.sink.size());
        assertSame(Thread.currentThread(), queuedRanOn[0]);
        releaser.join();
        builder.shutdown();
    }

    @Test
    void awaitReturnsForAJobCancelledBeforeItStarted() {
        ChunkBuilder builder = new ChunkBuilder(0);
        BackportJobCollector collector = new BackportJobCollector(Long.MAX_VALUE, this.sink::add);
        ChunkJob job = builder.scheduleTask(task(0L, BackportJobCollectorTest::output), false, collector::onJobFinished);
        job.setCancelled();
        collector.add(job);

        collector.awaitCompletion(builder);

        assertTrue(this.sink.isEmpty());
    }

    private static ChunkJob job(ChunkBuilder builder, long estimatedDuration, Body body) {
        return builder.scheduleTask(task(estimatedDuration, body), false, result -> { });
    }

    private static Task task(long estimatedDuration, Body body) {
        Task task = new Task(body);
        ((BackportTaskState) (Object) task).sodiumModernBackport$setEstimates(0L, estimatedDuration, 0L, null);
        return task;
    }

    private static ChunkBuildOutput output() {
        return new ChunkBuildOutput(new RenderSection(new RenderRegion(0, 0, 0, null), 0, 0, 0), null, Map.of(), 0);
    }

    private static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    interface Body {
        ChunkBuildOutput run();
    }

    static final class Task extends ChunkBuilderTask<ChunkBuildOutput> {
        private final Body body;

        Task(Body body) {
            this.body = body;
        }

        @Override
        public ChunkBuildOutput execute(ChunkBuildContext context, CancellationToken cancellationToken) {
            return this.body.run();
        }
    }
}
