package tribes33.sodiumbackportpatch.api;

/**
 * Builder-side duration estimate; the caller supplies a fallback duration with each query.
 */
public interface BackportBuilderMetrics {
    /**
     * Estimated work remaining in currently running builder tasks.
     */
    long sodiumModernBackport$getRemainingDuration(long fallbackDuration);
}
