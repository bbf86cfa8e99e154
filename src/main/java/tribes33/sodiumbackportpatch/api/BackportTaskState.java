/*
 * Size, duration, upload duration and scheduler state are set together in one call, and each is
 * then read back through its own getter.
 */
package tribes33.sodiumbackportpatch.api;

import tribes33.sodiumbackportpatch.scheduling.SchedulerState;

public interface BackportTaskState {
    void sodiumModernBackport$setEstimates(long size, long duration, long uploadDuration, SchedulerState schedulerState);

    long sodiumModernBackport$getEstimatedSize();

    long sodiumModernBackport$getEstimatedDuration();

    long sodiumModernBackport$getEstimatedUploadDuration();

    SchedulerState sodiumModernBackport$getSchedulerState();
}
