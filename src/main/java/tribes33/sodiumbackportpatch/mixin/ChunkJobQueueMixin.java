/*
 * Tracks the sum of estimated durations of jobs waiting in the chunk job queue. Adding a job
 * raises the total; taking it through waitForNextJob or a successful stealJob lowers it by the
 * job's estimate, and shutdown resets it to zero. The builder mixin reads this total to compute
 * remaining frame capacity. Jobs that are not BackportJobState are not counted.
 */
package tribes33.sodiumbackportpatch.mixin;

import java.util.concurrent.atomic.AtomicLong;

import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkJob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import tribes33.sodiumbackportpatch.api.BackportJobState;
import tribes33.sodiumbackportpatch.api.BackportQueueMetrics;

@Mixin(targets = "me/jellysquid/mods/sodium/client/render/chunk/compile/executor/ChunkJobQueue", remap = false)
public abstract class ChunkJobQueueMixin implements BackportQueueMetrics {
    /**
     * Atomic because jobs are added and taken from different threads.
     */
    @Unique private final AtomicLong sodiumModernBackport$queuedDuration = new AtomicLong();

    @Inject(method = "add", at = @At("HEAD"), remap = false)
    private void sodiumModernBackport$onAdd(ChunkJob job, boolean important, CallbackInfo ci) {
        if (job instanceof BackportJobState state) {
            this.sodiumModernBackport$queuedDuration.addAndGet(state.sodiumModernBackport$getEstimatedDuration());
        }
    }

    @Inject(method = "waitForNextJob", at = @At("RETURN"), remap = false)
    private void sodiumModernBackport$onTake(CallbackInfoReturnable<ChunkJob> cir) {
        ChunkJob job = cir.getReturnValue();
        if (job instanceof BackportJobState state) {
            // A null return fails the instanceof check, so nothing is subtracted.
            this.sodiumModernBackport$queuedDuration.addAndGet(-state.sodiumModernBackport$getEstimatedDuration());
        }
    }

    @Inject(method = "stealJob", at = @At("RETURN"), remap = false)
    private void sodiumModernBackport$onSteal(ChunkJob job, CallbackInfoReturnable<Boolean> cir) {
        // Only a steal that actually removed the job subtracts its estimate.
        if (cir.getReturnValueZ() && job instanceof BackportJobState state) {
            this.sodiumModernBackport$queuedDuration.addAndGet(-state.sodiumModernBackport$getEstimatedDuration());
        }
    }

    @Inject(method = "shutdown", at = @At("RETURN"), remap = false)
    private void sodiumModernBackport$onShutdown(CallbackInfoReturnable<?> cir) {
        this.sodiumModernBackport$queuedDuration.set(0L);
    }

    /**
     * Clamped so a total that drifted below zero never reports a negative backlog.
     */
    @Override public long sodiumModernBackport$getQueuedDuration() { return Math.max(0L, this.sodiumModernBackport$queuedDuration.get()); }
}
