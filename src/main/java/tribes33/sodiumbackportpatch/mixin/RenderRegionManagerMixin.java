/*
 * Measures mesh uploads and prepares regions for them by hooking both uploadMeshes overloads. At
 * the start of the batch overload it adds up each build output's vertex bytes, plus initial index
 * bytes when modern translucency is on, records each section's size in the manager's scheduler
 * state, and stores the total and a start time. At the end it records the byte total and elapsed
 * nanoseconds, then resets both fields. The per-region overload empties the region's cached draw
 * batches and publishes its inverse fill fraction through ArenaContext before the upload, then
 * uploads initial translucent indices and clears ArenaContext afterwards.
 */
package tribes33.sodiumbackportpatch.mixin;

import java.util.Collection;
import java.util.Iterator;

import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import me.jellysquid.mods.sodium.client.render.chunk.data.BuiltSectionMeshParts;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegionManager;
import me.jellysquid.mods.sodium.client.util.NativeBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tribes33.sodiumbackportpatch.ArenaContext;
import tribes33.sodiumbackportpatch.SodiumBackportPatch;
import tribes33.sodiumbackportpatch.api.BackportRegionCache;
import tribes33.sodiumbackportpatch.api.BackportTranslucentOutput;
import tribes33.sodiumbackportpatch.scheduling.SchedulerRegistry;
import tribes33.sodiumbackportpatch.scheduling.SchedulerState;
import tribes33.sodiumbackportpatch.translucency.TranslucencyManager;

@Mixin(value = RenderRegionManager.class, remap = false)
public abstract class RenderRegionManagerMixin {
    /**
     * Set at HEAD and read at RETURN of the same batch call; zero means no measurement is pending.
     */
    @Unique
    private long sodiumModernBackport$uploadStart;
    @Unique
    private long sodiumModernBackport$uploadBytes;

    @Inject(method = "uploadMeshes(Lme/jellysquid/mods/sodium/client/gl/device/CommandList;Ljava/util/Collection;)V", at = @At("HEAD"), remap = false)
    private void sodiumModernBackport$beginUploadBatch(CommandList commandList, Collection<ChunkBuildOutput> results,
            CallbackInfo ci) {
        // A null state means no scheduler is registered for this manager, so nothing is measured.
        SchedulerState state = SchedulerRegistry.get((RenderRegionManager) (Object) this);
        if (state != null
                && (SodiumBackportPatch.CONFIG.modernScheduler || SodiumBackportPatch.CONFIG.modernUploadBudget)) {
            long total = 0L;
            // Example: an output with meshes of 1000 and 500 vertex bytes and a 200-byte initial
            // index buffer records 1700 bytes for its section.
            for (ChunkBuildOutput result : results) {
                long resultBytes = 0L;
                Iterator<BuiltSectionMeshParts> meshes = result.meshes.values().iterator();
                while (meshes.hasNext()) {
                    BuiltSectionMeshParts mesh = meshes.next();
                    // Null meshes and meshes without vertex data add nothing.
                    if (mesh != null && mesh.getVertexData() != null) {
                        resultBytes += mesh.getVertexData().getLength();
                    }
                }
                if (SodiumBackportPatch.isModernTranslucencyEnabled()) {
                    // The cast assumes every ChunkBuildOutput also implements
                    // BackportTranslucentOutput.
                    BackportTranslucentOutput outputExt = (BackportTranslucentOutput) result;
                    NativeBuffer initialIndex = outputExt.sodiumModernBackport$getInitialIndexBuffer();
                    if (initialIndex != null) {
                        resultBytes += initialIndex.getLength();
                    }
                }
                state.recordMesh(result.render, resultBytes);
                total += resultBytes;
            }
            // Kept on the manager so the RETURN injection can read it.
            this.sodiumModernBackport$uploadBytes = total;
            this.sodiumModernBackport$uploadStart = System.nanoTime();
        }
    }

    @Inject(method = "uploadMeshes(Lme/jellysquid/mods/sodium/client/gl/device/CommandList;Ljava/util/Collection;)V", at = @At("RETURN"), remap = false)
    private void sodiumModernBackport$finishUploadBatch(CommandList commandList, Collection<ChunkBuildOutput> results,
            CallbackInfo ci) {
        SchedulerState state = SchedulerRegistry.get((RenderRegionManager) (Object) this);
        // An empty batch, or one whose meshes carry no data, has zero bytes and records no upload.
        if (state != null
                && (SodiumBackportPatch.CONFIG.modernScheduler || SodiumBackportPatch.CONFIG.modernUploadBudget)
                && this.sodiumModernBackport$uploadStart != 0L && this.sodiumModernBackport$uploadBytes > 0L) {
            // The elapsed time spans the whole original batch upload.
            state.recordUpload(this.sodiumModernBackport$uploadBytes, System.nanoTime() - this.sodiumModernBackport$uploadStart);
        }
        // Reset even when nothing was recorded, so a later call that skips measurement cannot
        // reuse stale values.
        this.sodiumModernBackport$uploadStart = 0L;
        this.sodiumModernBackport$uploadBytes = 0L;
    }

    /**
     * Runs before the original per-region upload.
     */
    @Inject(method = "uploadMeshes(Lme/jellysquid/mods/sodium/client/gl/device/CommandList;Lme/jellysquid/mods/sodium/client/render/chunk/region/RenderRegion;Ljava/util/Collection;)V", at = @At("HEAD"), remap = false)
    private void sodiumModernBackport$beforeRegionUpload(CommandList commandList, RenderRegion region,
            Collection<ChunkBuildOutput> results, CallbackInfo ci) {
        BackportRegionCache cache = (BackportRegionCache) region;
        // Every cached batch of this region is emptied before its meshes change, and the
        // invalidation is counted with reason "mesh-upload".
        if (SodiumBackportPatch.CONFIG.drawBatchCaching) {
            cache.sodiumModernBackport$clearAllBatches();
            SodiumBackportPatch.recordCacheInvalidation("mesh-upload");
        }
        if (SodiumBackportPatch.CONFIG.adaptiveArena) {
            // Example: a region holding a quarter of REGION_SIZE sections publishes 4.0;
            // ArenaContext keeps it until the RETURN hook clears it.
            ArenaContext.setRegionFillFractionInv(cache.sodiumModernBackport$getFillFractionInv());
        }
    }

    @Inject(method = "uploadMeshes(Lme/jellysquid/mods/sodium/client/gl/device/CommandList;Lme/jellysquid/mods/sodium/client/render/chunk/region/RenderRegion;Ljava/util/Collection;)V", at = @At("RETURN"), remap = false)
    private void sodiumModernBackport$afterRegionUpload(CommandList commandList, RenderRegion region,
            Collection<ChunkBuildOutput> results, CallbackInfo ci) {
        // Runs after the original has uploaded vertex data for this region.
        if (SodiumBackportPatch.isModernTranslucencyEnabled()) {
            try {
                TranslucencyManager.uploadInitial(commandList, region, results);
            } catch (Throwable t) {
                SodiumBackportPatch.rethrowIfFatal(t);
                // After a non-fatal failure the feature is turned off and the translucency runtime
                // state is disabled as well.
                SodiumBackportPatch.disableModernTranslucency("initial-index-upload", t);
                TranslucencyManager.disableRuntimeState();
            }
        }
        // Pairs with the value set at HEAD for this region.
        if (SodiumBackportPatch.CONFIG.adaptiveArena) {
            ArenaContext.clear();
        }
    }
}
