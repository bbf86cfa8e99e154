/*
 * Stores the scheduler's estimates on each chunk builder task: expected size, build duration,
 * upload duration, and the scheduler state that produced them. The job wrapper mixin reads them
 * back to charge the queue backlog and to report measured build times to that scheduler state.
 * Until setEstimates is called the numbers are zero and the state is null.
 */
package tribes33.sodiumbackportpatch.mixin;

import me.jellysquid.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderTask;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import tribes33.sodiumbackportpatch.api.BackportTaskState;
import tribes33.sodiumbackportpatch.scheduling.SchedulerState;

@Mixin(value = ChunkBuilderTask.class, remap = false)
public abstract class ChunkBuilderTaskMixin implements BackportTaskState {
    @Unique private long sodiumModernBackport$estimatedSize;
    @Unique private long sodiumModernBackport$estimatedDuration;
    @Unique private long sodiumModernBackport$estimatedUploadDuration;
    @Unique private SchedulerState sodiumModernBackport$schedulerState;

    /**
     * Written together so the four values describe a single estimate.
     */
    @Override public void sodiumModernBackport$setEstimates(long size, long duration, long uploadDuration, SchedulerState state) {
        this.sodiumModernBackport$estimatedSize = size;
        this.sodiumModernBackport$estimatedDuration = duration;
        this.sodiumModernBackport$estimatedUploadDuration = uploadDuration;
        this.sodiumModernBackport$schedulerState = state;
    }
    @Override public long sodiumModernBackport$getEstimatedSize() { return this.sodiumModernBackport$estimatedSize; }
    @Override public long sodiumModernBackport$getEstimatedDuration() { return this.sodiumModernBackport$estimatedDuration; }
    @Override public long sodiumModernBackport$getEstimatedUploadDuration() { return this.sodiumModernBackport$estimatedUploadDuration; }
    @Override public SchedulerState sodiumModernBackport$getSchedulerState() { return this.sodiumModernBackport$schedulerState; }
}
