package tribes33.sodiumbackportpatch.api;

/**
 * Maps an upload duration to the largest upload size allowed.
 */
public interface BackportStagingBudget {
    /**
     * Upload size limit for the given upload duration.
     */
    long sodiumModernBackport$getUploadSizeLimit(long uploadDuration);
}
