/*
 * Offers getters for a job's estimated size, duration, upload duration, scheduler state and task
 * type, plus a settable blocking flag and a finished check.
 */
package tribes33.sodiumbackportpatch.api;

import tribes33.sodiumbackportpatch.scheduling.SchedulerState;

public interface BackportJobState {
    /**
     * These four estimate getters match BackportTaskState's by name and return type.
     */
    long sodiumModernBackport$getEstimatedSize();

    long sodiumModernBackport$getEstimatedDuration();

    long sodiumModernBackport$getEstimatedUploadDuration();

    SchedulerState sodiumModernBackport$getSchedulerState();

    /**
     * Task type carried through scheduling.
     */
    Class<?> sodiumModernBackport$getTaskType();

    boolean sodiumModernBackport$isBlocking();

    void sodiumModernBackport$setBlocking(boolean blocking);

    boolean sodiumModernBackport$isFinished();
}
