package tribes33.sodiumbackportpatch.api;

/**
 * Queue-side counterpart to the builder metrics; this query takes no fallback.
 */
public interface BackportQueueMetrics {
    /**
     * Estimated duration of the work currently held by this queue.
     */
    long sodiumModernBackport$getQueuedDuration();
}
