package me.jellysquid.mods.sodium.client.render.chunk.compile.executor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for Sodium's builder queue: important jobs go first; workers block until a job comes
 * or the queue shuts down.
 */
class ChunkJobQueue {
    private final ArrayDeque<ChunkJob> jobs = new ArrayDeque<>();
    private boolean running = true;

    public synchronized void add(ChunkJob job, boolean important) {
        if (!this.running) {
            throw new IllegalStateException("Queue is no longer running");
        }
        if (important) {
            this.jobs.addFirst(job);
        } else {
            this.jobs.addLast(job);
        }
        this.notify();
    }

    /**
     * Null once the queue shut down.
     */
    public synchronized ChunkJob waitForNextJob() throws InterruptedException {
        while (this.running && this.jobs.isEmpty()) {
            this.wait();
        }
        return this.running ? this.jobs.poll() : null;
    }

    public synchronized boolean stealJob(ChunkJob job) {
        return this.jobs.remove(job);
    }

    /**
     * The jobs that never ran.
     */
    public synchronized Collection<ChunkJob> shutdown() {
        this.running = false;
        Collection<ChunkJob> remaining = new ArrayList<>(this.jobs);
        this.jobs.clear();
        this.notifyAll();
        return remaining;
    }

    public synchronized int size() {
        return this.jobs.size();
    }
}
