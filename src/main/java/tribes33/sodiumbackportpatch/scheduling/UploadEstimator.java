package tribes33.sodiumbackportpatch.scheduling;

/**
 * Upload time as a cost per byte, learnt from measured uploads: the first measurement replaces
 * the assumed cost, later ones move it 5 percent of the way.
 */
public final class UploadEstimator {
    /**
     * Assumed until an upload has been measured: 1 ns per byte.
     */
    private static final double DEFAULT_NANOS_PER_BYTE = 1.0D;
    private static final double NEW_DATA_RATIO = 0.05D;

    private double nanosPerByte = DEFAULT_NANOS_PER_BYTE;
    private boolean measured;

    public synchronized long predict(long size) {
        return (long) Math.ceil(Math.max(0L, size) * this.nanosPerByte);
    }

    public synchronized void record(long size, long duration) {
        if (size <= 0L || duration < 0L) {
            return;
        }
        double sample = (double) duration / size;
        this.nanosPerByte = this.measured ? this.nanosPerByte + NEW_DATA_RATIO * (sample - this.nanosPerByte) : sample;
        this.measured = true;
    }
}
