/*
 * Wraps each typed chunk job to time its task, expose the task's estimates and mark completion.
 * The execute redirect times task runs that return output and reports size and elapsed time to the
 * task's scheduler state. The consumer redirect and the return hook both set the finished flag,
 * the former even when the consumer throws. The estimate getters delegate to the task, which the
 * task mixin makes a BackportTaskState; the blocking flag is only stored here for other code to
 * set and read.
 */
package tribes33.sodiumbackportpatch.mixin;

import java.util.function.Consumer;

import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkJobTyped;
import me.jellysquid.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderTask;
import me.jellysquid.mods.sodium.client.util.task.CancellationToken;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tribes33.sodiumbackportpatch.api.BackportJobState;
import tribes33.sodiumbackportpatch.api.BackportTaskState;
import tribes33.sodiumbackportpatch.scheduling.SchedulerState;

@Mixin(value = ChunkJobTyped.class, remap = false)
public abstract class ChunkJobTypedMixin implements BackportJobState {
    @Shadow @Final private ChunkBuilderTask<?> task;
    /**
     * Volatile so flags written on a worker thread are seen by other threads reading isFinished or
     * isBlocking.
     */
    @Unique private volatile boolean sodiumModernBackport$blocking;
    @Unique private volatile boolean sodiumModernBackport$finished;

    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lme/jellysquid/mods/sodium/client/render/chunk/compile/tasks/ChunkBuilderTask;execute(Lme/jellysquid/mods/sodium/client/render/chunk/compile/ChunkBuildContext;Lme/jellysquid/mods/sodium/client/util/task/CancellationToken;)Ljava/lang/Object;"), remap = false)
    private Object sodiumModernBackport$measureSuccessfulTask(ChunkBuilderTask<?> task, ChunkBuildContext context, CancellationToken token) {
        long start = System.nanoTime();
        Object output = task.execute(context, token);
        // Null results are not timed, so only runs that produced output feed the scheduler's
        // statistics.
        if (output != null) {
            BackportTaskState state = (BackportTaskState)task;
            SchedulerState scheduler = state.sodiumModernBackport$getSchedulerState();
            if (scheduler != null) {
                // Elapsed time covers only the task's own execute call, not delivering the result
                // to the consumer.
                scheduler.recordJob(task.getClass(), state.sodiumModernBackport$getEstimatedSize(), System.nanoTime() - start);
            }
        }
        return output;
    }

    /**
     * Covers a normal return from execute; the consumer redirect's finally covers a consumer that
     * throws.
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private void sodiumModernBackport$markFinished(ChunkBuildContext context, CallbackInfo ci) {
        this.sodiumModernBackport$finished = true;
    }

    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Ljava/util/function/Consumer;accept(Ljava/lang/Object;)V"), remap = false)
    private void sodiumModernBackport$acceptAndFinish(Consumer<?> consumer, Object result) {
        try {
            ((Consumer)consumer).accept(result);
        } finally {
            this.sodiumModernBackport$finished = true;
        }
    }

    /**
     * The cast holds because the task mixin adds BackportTaskState to ChunkBuilderTask.
     */
    private BackportTaskState sodiumModernBackport$state() { return (BackportTaskState)this.task; }
    @Override public long sodiumModernBackport$getEstimatedSize() { return this.sodiumModernBackport$state().sodiumModernBackport$getEstimatedSize(); }
    @Override public long sodiumModernBackport$getEstimatedDuration() { return this.sodiumModernBackport$state().sodiumModernBackport$getEstimatedDuration(); }
    @Override public long sodiumModernBackport$getEstimatedUploadDuration() { return this.sodiumModernBackport$state().sodiumModernBackport$getEstimatedUploadDuration(); }
    @Override public SchedulerState sodiumModernBackport$getSchedulerState() { return this.sodiumModernBackport$state().sodiumModernBackport$getSchedulerState(); }
    /**
     * The concrete task class, the same key the execute redirect passes to recordJob.
     */
    @Override public Class<?> sodiumModernBackport$getTaskType() { return this.task.getClass(); }
    @Override public boolean sodiumModernBackport$isBlocking() { return this.sodiumModernBackport$blocking; }
    @Override public void sodiumModernBackport$setBlocking(boolean blocking) { this.sodiumModernBackport$blocking = blocking; }
    @Override public boolean sodiumModernBackport$isFinished() { return this.sodiumModernBackport$finished; }
}
