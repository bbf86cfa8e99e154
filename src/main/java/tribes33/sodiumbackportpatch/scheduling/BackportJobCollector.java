package tribes33.sodiumbackportpatch.scheduling;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder;
import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkJob;
import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkJobResult;

import tribes33.sodiumbackportpatch.api.BackportJobState;

/**
 * The build jobs of one scheduling step and their estimated duration against its budget.
 * Results arrive on worker threads and go on to the sink; jobs are added and awaited on the
 * render thread.
 */
public final class BackportJobCollector {
    private final long durationBudget;
    private final Consumer<ChunkJobResult<ChunkBuildOutput>> sink;
    private final List<ChunkJob> submitted = new ArrayList<>();
    private final AtomicInteger finished = new AtomicInteger();
    private long chargedDuration;

    /**
     * A budget of Long.MAX_VALUE is never used up.
     */
    public BackportJobCollector(long durationBudget, Consumer<ChunkJobResult<ChunkBuildOutput>> sink) {
        this.durationBudget = durationBudget;
        this.sink = sink;
    }

    public boolean hasBudgetRemaining() {
        return this.durationBudget == Long.MAX_VALUE || this.chargedDuration < this.durationBudget;
    }

    /**
     * Charges the job's estimated duration; the sum saturates instead of overflowing.
     */
    public void add(ChunkJob job) {
        this.submitted.add(job);
        if (job instanceof BackportJobState state) {
            long duration = Math.max(0L, state.sodiumModernBackport$getEstimatedDuration());
            this.chargedDuration = duration > Long.MAX_VALUE - this.chargedDuration ? Long.MAX_VALUE : this.chargedDuration + duration;
        }
    }

    public void onJobFinished(ChunkJobResult<ChunkBuildOutput> result) {
        this.sink.accept(result);
        this.finished.incrementAndGet();
    }

    public int size() {
        return this.submitted.size();
    }

    /**
     * Blocks until every added job has finished or was cancelled. Unstarted jobs are run on this
     * thread first; the rest are waited for by spinning 256 times, then parking 50 microseconds at
     * a time.
     */
    public void awaitCompletion(ChunkBuilder builder) {
        for (ChunkJob job : this.submitted) {
            if (!job.isStarted() && !job.isCancelled()) {
                builder.tryStealTask(job);
            }
        }
        int spins = 0;
        for (ChunkJob job : this.submitted) {
            // Once every consumer ran, all results are in the sink.
            while (this.finished.get() < this.submitted.size() && !job.isCancelled() && !isFinished(job)) {
                if (spins++ < 256) {
                    Thread.onSpinWait();
                } else {
                    LockSupport.parkNanos(50_000L);
                }
            }
        }
    }

    private static boolean isFinished(ChunkJob job) {
        return !(job instanceof BackportJobState state) || state.sodiumModernBackport$isFinished();
    }
}
