/*
 * Estimates how much worker time is left in one frame across all builder threads, after
 * subtracting the queue's tracked backlog. The queue is read through a reflected field cached in a
 * static volatile shared by all builders. If reflection or the cast fails, the backlog is
 * approximated from the scheduled job count instead.
 */
package tribes33.sodiumbackportpatch.mixin;

import java.lang.reflect.Field;

import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import tribes33.sodiumbackportpatch.SodiumBackportPatch;
import tribes33.sodiumbackportpatch.api.BackportBuilderMetrics;
import tribes33.sodiumbackportpatch.api.BackportQueueMetrics;

@Mixin(value = ChunkBuilder.class, remap = false)
public abstract class ChunkBuilderMixin implements BackportBuilderMetrics {
    @Unique private static volatile Field sodiumModernBackport$queueField;

    @Override
    public long sodiumModernBackport$getRemainingDuration(long frameDuration) {
        ChunkBuilder self = (ChunkBuilder)(Object)this;
        // Example: a 16 ms frame with 4 threads gives 64 ms of capacity; a negative frame duration
        // counts as zero.
        long capacity = Math.max(0L, frameDuration) * self.getTotalThreadCount();
        try {
            Field f = sodiumModernBackport$queueField;
            if (f == null) {
                f = ChunkBuilder.class.getDeclaredField("queue");
                // Concurrent first calls only repeat the lookup; each stores an equivalent Field.
                f.setAccessible(true);
                sodiumModernBackport$queueField = f;
            }
            Object queue = f.get(self);
            long queued = ((BackportQueueMetrics)queue).sodiumModernBackport$getQueuedDuration();
            return Math.max(0L, capacity - queued);
        } catch (Throwable t) {
            SodiumBackportPatch.rethrowIfFatal(t);
            SodiumBackportPatch.recordSchedulerReflectionFallback(t);
            // Each scheduled job is charged half a frame, at least 1 ms: 10 jobs with a 16 ms
            // frame cost 80 ms.
            long conservativeBacklog = self.getScheduledJobCount() * Math.max(1_000_000L, frameDuration / 2L);
            return Math.max(0L, capacity - conservativeBacklog);
        }
    }
}
