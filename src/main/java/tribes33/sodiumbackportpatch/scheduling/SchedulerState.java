/*
 * Groups the per-renderer scheduling estimators for job duration, upload duration and mesh size
 * with a smoothed frame duration. beginFrame measures the time since its previous call, records it
 * in FrameTimeStatistics and updates the average, so it expects one call per frame. The estimate
 * and record methods forward to the matching estimator, and job and upload samples are also
 * reported to SodiumBackportPatch.
 */
package tribes33.sodiumbackportpatch.scheduling;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;

import tribes33.sodiumbackportpatch.SodiumBackportPatch;
import tribes33.sodiumbackportpatch.diagnostics.FrameTimeStatistics;

public final class SchedulerState {
    public static final float FRAME_DURATION_UPLOAD_FRACTION = 0.10F;
    public static final long MIN_UPLOAD_DURATION_BUDGET = 2_000_000L;
    private static final float FRAME_DURATION_UPDATE_RATIO = 0.05F;

    public final RegressionEstimator jobEstimator = new RegressionEstimator();
    public final UploadEstimator uploadEstimator = new UploadEstimator();
    public final MeshSizeEstimator meshEstimator;
    public final FrameTimeStatistics frameTimeStatistics = new FrameTimeStatistics();

    /**
     * Set at construction, so the first beginFrame measures time since this state was created.
     */
    private long lastFrameAt = System.nanoTime();
    private long averageFrameDuration = 16_666_667L;
    private boolean firstFrame = true;

    public SchedulerState(int seaLevel) {
        this.meshEstimator = new MeshSizeEstimator(seaLevel);
    }

    public synchronized long beginFrame() {
        long now = System.nanoTime();
        long frame = now - this.lastFrameAt;
        this.lastFrameAt = now;
        this.frameTimeStatistics.record(frame);
        SodiumBackportPatch.setFrameTimeStatistics(this.frameTimeStatistics);
        // The raw duration goes to the statistics, but the sample used for averaging is clamped to
        // between 1_000_100 and 100_000_000 ns.
        frame = Math.max(1_000_100L, Math.min(100_000_000L, frame));
        if (this.firstFrame) {
            this.firstFrame = false;
            // The first sample seeds the average directly, replacing the 60 fps default.
            this.averageFrameDuration = frame;
        } else {
            // Moves 5% toward each sample, e.g. an average of 16_666_667 and a sample of
            // 20_000_000 give 16_833_333 after truncation.
            this.averageFrameDuration += (long) (FRAME_DURATION_UPDATE_RATIO * (frame - this.averageFrameDuration));
        }
        this.averageFrameDuration = Math.max(1_000_100L, Math.min(100_000_000L, this.averageFrameDuration));
        return this.averageFrameDuration;
    }

    public long estimateSize(RenderSection section) {
        return this.meshEstimator.estimate(section);
    }

    public long estimateDuration(Class<?> taskType, long size) {
        return this.jobEstimator.predict(taskType, size);
    }

    public long estimateUploadDuration(long size) {
        return this.uploadEstimator.predict(size);
    }

    public void recordJob(Class<?> taskType, long effort, long duration) {
        this.jobEstimator.addSample(taskType, effort, duration);
        SodiumBackportPatch.recordSchedulerSample(effort, duration);
    }

    public void recordMesh(RenderSection section, long size) {
        this.meshEstimator.record(section, size);
    }

    public void recordUpload(long size, long duration) {
        this.uploadEstimator.record(size, duration);
        SodiumBackportPatch.recordUploadSample(size, duration);
    }
}
