/*
 * Collects chunk jobs in submission order, rejecting duplicates by identity. It lets one thread
 * wait until each collected job is finished or cancelled, or until a configured timeout expires.
 * The lock is held only to read the list, so jobs can be added while awaitCompletion runs. Because
 * the size is re-read on every step, late additions are waited on too.
 */
package tribes33.sodiumbackportpatch.scheduling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder;
import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkJob;

import tribes33.sodiumbackportpatch.SodiumBackportPatch;
import tribes33.sodiumbackportpatch.api.BackportJobState;

public final class BackportSortCollector {
    private final List<ChunkJob> submitted = new ArrayList<>();
    /**
     * The identity set mirrors the list, so add rejects the same job object even if equals would
     * consider it different.
     */
    private final Set<ChunkJob> submittedIdentity = Collections.newSetFromMap(new IdentityHashMap<>());

    public synchronized boolean add(ChunkJob job) {
        if (job == null || !this.submittedIdentity.add(job)) return false;
        this.submitted.add(job);
        return true;
    }

    public synchronized int size() {
        return this.submitted.size();
    }

    public synchronized boolean isEmpty() {
        return this.submitted.isEmpty();
    }

    public int awaitCompletion(ChunkBuilder builder) {
        long start = System.nanoTime();
        // The configured value is raised to at least 50, e.g. a setting of 10 gives 50_000_000 ns.
        long timeoutNs = Math.max(50L, SodiumBackportPatch.CONFIG.zeroFrameWaitTimeoutMs) * 1_000_000L;
        int index = 0;
        int observed = 0;
        while (true) {
            ChunkJob job;
            synchronized (this) {
                if (index >= this.submitted.size()) break;
                job = this.submitted.get(index++);
            }
            // A job that is neither started nor cancelled is passed to the builder's tryStealTask
            // before the wait begins.
            if (!job.isStarted() && !job.isCancelled()) {
                builder.tryStealTask(job);
            }
            // A job without BackportJobState cannot be polled for completion, so it is recorded as
            // missing and not counted in observed.
            if (!(job instanceof BackportJobState state)) {
                SodiumBackportPatch.recordZeroFrameMissingState();
                continue;
            }
            int spins = 0;
            while (!job.isCancelled() && !state.sodiumModernBackport$isFinished()) {
                long now = System.nanoTime();
                // Comparing a difference against zero keeps the deadline check correct even if
                // nanoTime wraps around.
                if (now - (start + timeoutNs) >= 0L) {
                    int unfinished;
                    synchronized (this) {
                        // index already points past the current job, so +1 counts it along with
                        // the jobs not yet reached, with a floor of 1.
                        unfinished = Math.max(1, this.submitted.size() - index + 1);
                    }
                    SodiumBackportPatch.recordZeroFrameWaitTimeout(unfinished, now - start);
                    return observed;
                }
                // Busy-spins for the first 256 polls of each job, then parks for at most 50 µs or
                // the time left before the deadline.
                if (spins++ < 256) {
                    Thread.onSpinWait();
                } else {
                    LockSupport.parkNanos(Math.min(50_000L, Math.max(1L, start + timeoutNs - now)));
                }
            }
            ++observed;
        }
        return observed;
    }
}
