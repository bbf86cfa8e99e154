/*
 * Tracks the upload time and byte size still allowed. consume subtracts from both, and isAvailable
 * is true while both remain positive. The shared UNLIMITED instance ignores consume and is always
 * available.
 */
package tribes33.sodiumbackportpatch.scheduling;

public final class UploadBudget {
    public static final UploadBudget UNLIMITED = new UploadBudget(Long.MAX_VALUE, Long.MAX_VALUE, true);
    private long duration;
    private long size;
    private final boolean unlimited;

    public UploadBudget(long duration, long size) {
        this(duration, size, false);
    }

    private UploadBudget(long duration, long size, boolean unlimited) {
        this.duration = duration;
        this.size = size;
        this.unlimited = unlimited;
    }

    public boolean isAvailable() {
        return this.unlimited || this.duration > 0L && this.size > 0L;
    }

    public void consume(long duration, long size) {
        if (!this.unlimited) {
            // Remaining values can go negative when a charge exceeds what is left, which makes
            // isAvailable false.
            this.duration -= duration;
            this.size -= size;
        }
    }

    public long remainingDuration() {
        return this.duration;
    }

    public long remainingSize() {
        return this.size;
    }
}
