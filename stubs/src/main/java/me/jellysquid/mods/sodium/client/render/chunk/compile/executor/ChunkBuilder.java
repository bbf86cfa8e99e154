package me.jellysquid.mods.sodium.client.render.chunk.compile.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import me.jellysquid.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderTask;

/**
 * Stand-in for Sodium's chunk builder: worker threads that take jobs from the queue; the render
 * thread may take an unstarted job and run it itself.
 */
public class ChunkBuilder {
    private final ChunkJobQueue queue = new ChunkJobQueue();
    private final List<Thread> threads = new ArrayList<>();
    private final ChunkBuildContext localContext = new ChunkBuildContext();

    public ChunkBuilder(int threadCount) {
        for (int i = 0; i < threadCount; i++) {
            Thread thread = new Thread(this::work, "Chunk Render Task Executor #" + i);
            thread.setDaemon(true);
            thread.start();
            this.threads.add(thread);
        }
    }

    private void work() {
        ChunkBuildContext context = new ChunkBuildContext();
        try {
            ChunkJob job;
            while ((job = this.queue.waitForNextJob()) != null) {
                job.execute(context);
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    public <TASK extends ChunkBuilderTask<OUTPUT>, OUTPUT> ChunkJobTyped<TASK, OUTPUT> scheduleTask(TASK task, boolean important, Consumer<ChunkJobResult<OUTPUT>> consumer) {
        ChunkJobTyped<TASK, OUTPUT> job = new ChunkJobTyped<>(task, consumer);
        this.queue.add(job, important);
        return job;
    }

    /**
     * Runs the job on the calling thread if no worker has taken it yet.
     */
    public void tryStealTask(ChunkJob job) {
        if (this.queue.stealJob(job)) {
            job.execute(this.localContext);
        }
    }

    public int getTotalThreadCount() {
        return this.threads.size();
    }

    public int getScheduledJobCount() {
        return this.queue.size();
    }

    /**
     * How many more jobs the stock scheduler hands out this frame.
     */
    public int getSchedulingBudget() {
        return Math.max(0, this.threads.size() * 3 - this.queue.size());
    }

    public void shutdown() {
        for (ChunkJob job : this.queue.shutdown()) {
            job.setCancelled();
        }
        for (Thread thread : this.threads) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        this.threads.clear();
    }
}
