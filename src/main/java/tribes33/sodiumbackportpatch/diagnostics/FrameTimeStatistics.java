/*
 * Keeps a ring buffer of the most recent frame durations and reports the median and two high
 * percentiles from it. record overwrites the oldest slot once 1000 samples are held; snapshot
 * copies the live samples oldest-first into a new array, sorts that copy and picks percentiles, so
 * the ring itself stays in arrival order. Both methods lock the instance, so recording and
 * snapshotting may run on different threads.
 */
package tribes33.sodiumbackportpatch.diagnostics;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public final class FrameTimeStatistics {
    private static final int SAMPLE_COUNT = 1000;
    private final long[] samples = new long[SAMPLE_COUNT];
    private int writeIndex;
    private int sampleSize;

    public synchronized void record(long durationNanos) {
        // Zero, negative and over-five-second durations are dropped and not counted in sampleSize.
        if (durationNanos <= 0L || durationNanos > TimeUnit.SECONDS.toNanos(5L)) {
            return;
        }
        this.samples[this.writeIndex] = durationNanos;
        this.writeIndex = (this.writeIndex + 1) % SAMPLE_COUNT;
        if (this.sampleSize < SAMPLE_COUNT) {
            this.sampleSize++;
        }
    }

    public synchronized Snapshot snapshot() {
        if (this.sampleSize == 0) {
            return Snapshot.EMPTY;
        }
        long[] ordered = new long[this.sampleSize];
        // Before the first wrap writeIndex equals sampleSize, so oldest is 0; once full, oldest is
        // writeIndex. Example: full buffer with writeIndex 3 gives oldest 3, first 997, then 3
        // more copied from index 0.
        int oldest = Math.floorMod(this.writeIndex - this.sampleSize, SAMPLE_COUNT);
        int first = Math.min(this.sampleSize, SAMPLE_COUNT - oldest);
        System.arraycopy(this.samples, oldest, ordered, 0, first);
        if (first < this.sampleSize) {
            System.arraycopy(this.samples, 0, ordered, first, this.sampleSize - first);
        }
        Arrays.sort(ordered);
        return new Snapshot(this.sampleSize, percentile(ordered, 0.50d), percentile(ordered, 0.98d), percentile(ordered, 0.995d));
    }

    private static long percentile(long[] sorted, double p) {
        // Floor of the scaled last index: with 10 samples, p 0.98 gives floor(8.82) = 8, the ninth
        // smallest value.
        int index = (int) Math.floor(p * (sorted.length - 1));
        return sorted[Math.max(0, Math.min(sorted.length - 1, index))];
    }

    public record Snapshot(int samples, long p50, long p98, long p995) {
        public static final Snapshot EMPTY = new Snapshot(0, 0L, 0L, 0L);
    }
}
