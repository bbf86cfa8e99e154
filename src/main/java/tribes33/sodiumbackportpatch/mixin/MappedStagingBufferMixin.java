/*
 * Extends Sodium's MappedStagingBuffer with an upload budget and a fence drain at teardown. Before
 * the original delete runs, every fenced region is waited on until its fence signals, then the
 * fence is deleted and dequeued. The region's fence getter and GlFence's id field are found by
 * reflection and cached in static volatile fields. If any of that fails, a full glFinish is used
 * instead.
 */
package tribes33.sodiumbackportpatch.mixin;

import it.unimi.dsi.fastutil.PriorityQueue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import me.jellysquid.mods.sodium.client.gl.arena.staging.MappedStagingBuffer;
import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.gl.sync.GlFence;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL32C;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tribes33.sodiumbackportpatch.SodiumBackportPatch;
import tribes33.sodiumbackportpatch.api.BackportStagingBudget;

@Mixin(value = MappedStagingBuffer.class, remap = false)
public abstract class MappedStagingBufferMixin implements BackportStagingBudget {
    @Shadow @Final private int capacity;
    @Shadow @Final private PriorityQueue<?> fencedRegions;
    @Unique private static volatile Method sodiumModernBackport$fenceAccessor;
    @Unique private static volatile Field sodiumModernBackport$fenceIdField;

    /**
     * With modernUploadBudget on, the limit is 80% of the staging capacity (for example, 16 MiB
     * allows about 12.8 MiB). With it off, the limit is Long.MAX_VALUE.
     */
    @Override public long sodiumModernBackport$getUploadSizeLimit(long frameDuration) { return SodiumBackportPatch.CONFIG.modernUploadBudget ? (long) (capacity * 0.8F) : Long.MAX_VALUE; }

    /**
     * The hook is not cancellable, so the original delete always runs after the drain.
     */
    @Inject(method = "delete", at = @At("HEAD"), remap = false)
    private void sodiumModernBackport$drainOutstandingFences(CommandList commandList, CallbackInfo ci) {
        if (!SodiumBackportPatch.CONFIG.mappedStagingFenceCleanup || fencedRegions.isEmpty()) return;
        int drained = 0;
        try {
            Object firstRegion = fencedRegions.first(); Method accessor = sodiumModernBackport$fenceAccessor;
            // The cached getter is keyed by its declaring class and looked up again if the region
            // class differs.
            if (accessor == null || accessor.getDeclaringClass() != firstRegion.getClass()) { accessor = firstRegion.getClass().getDeclaredMethod("fence"); accessor.setAccessible(true); sodiumModernBackport$fenceAccessor = accessor; }
            Field idField = sodiumModernBackport$fenceIdField; if (idField == null) { idField = GlFence.class.getDeclaredField("id"); idField.setAccessible(true); sodiumModernBackport$fenceIdField = idField; }
            while (!fencedRegions.isEmpty()) {
                Object region = fencedRegions.first(); if (accessor.getDeclaringClass() != region.getClass()) { accessor = region.getClass().getDeclaredMethod("fence"); accessor.setAccessible(true); sodiumModernBackport$fenceAccessor = accessor; }
                // The sync handle is read from GlFence's id field. The wait flushes pending
                // commands and has no timeout, so it blocks until the GPU signals.
                GlFence fence = (GlFence) accessor.invoke(region); long sync = idField.getLong(fence); int waitResult = GL32C.glClientWaitSync(sync, GL32C.GL_SYNC_FLUSH_COMMANDS_BIT, Long.MAX_VALUE);
                // If the wait fails, glFinish blocks until all GPU work completes, so the fence
                // can still be deleted after the GPU is done with it.
                if (waitResult == GL32C.GL_WAIT_FAILED) { SodiumBackportPatch.recordStagingWaitFallback(); GL11C.glFinish(); }
                // The fence is deleted before its region is dequeued, and only drained fences are
                // counted.
                fence.delete(); fencedRegions.dequeue(); drained++;
            }
            SodiumBackportPatch.recordStagingFenceDrain(drained);
        } catch (Throwable t) {
            // Fatal errors are rethrown. Otherwise glFinish is the fallback, and if that also
            // fails, its error is attached to the first one and logged.
            SodiumBackportPatch.rethrowIfFatal(t); SodiumBackportPatch.recordStagingReflectionFallback(t);
            try { GL11C.glFinish(); } catch (Throwable finishFailure) { SodiumBackportPatch.rethrowIfFatal(finishFailure); t.addSuppressed(finishFailure); SodiumBackportPatch.LOGGER.error("[STAGING] glFinish safety fallback also failed during mapped-buffer teardown", t); }
        }
    }
}
