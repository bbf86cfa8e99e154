/*
 * Replaces Sodium's chunk rebuild scheduling with a budgeted scheduler when modernScheduler is
 * enabled, and ties translucency sort waits and uploads into each frame. The constructor hook
 * creates one SchedulerState and registers it by this manager's regions and builder; destroy
 * removes both registrations. At the head of every updateChunks a presentation cycle begins and
 * nearby sorts are pre-scheduled. The modern path then cancels the stock body, submits the rebuild
 * queues into collectors chosen by the defer mode, waits for blocking jobs and sorts, and keeps
 * the unused upload budget for the sort flush in uploadChunks. With the modern scheduler off, the
 * RETURN hook does the sort wait and sets unlimited budgets instead.
 */
package tribes33.sodiumbackportpatch.mixin;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.gl.device.RenderDevice;
import me.jellysquid.mods.sodium.client.render.chunk.ChunkUpdateType;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;
import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder;
import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkJobResult;
import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkJobTyped;
import me.jellysquid.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask;
import me.jellysquid.mods.sodium.client.render.chunk.data.BuiltSectionInfo;
import me.jellysquid.mods.sodium.client.render.chunk.lists.SortedRenderLists;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegionManager;
import me.jellysquid.mods.sodium.client.world.cloned.ClonedChunkSectionCache;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tribes33.sodiumbackportpatch.SodiumBackportPatch;
import tribes33.sodiumbackportpatch.api.BackportBuilderMetrics;
import tribes33.sodiumbackportpatch.api.BackportJobState;
import tribes33.sodiumbackportpatch.api.BackportPresentationState;
import tribes33.sodiumbackportpatch.api.BackportStagingBudget;
import tribes33.sodiumbackportpatch.api.BackportTaskState;
import tribes33.sodiumbackportpatch.config.BackportConfig;
import tribes33.sodiumbackportpatch.scheduling.BackportJobCollector;
import tribes33.sodiumbackportpatch.scheduling.BackportSortCollector;
import tribes33.sodiumbackportpatch.scheduling.SchedulerRegistry;
import tribes33.sodiumbackportpatch.scheduling.SchedulerState;
import tribes33.sodiumbackportpatch.scheduling.UploadBudget;
import tribes33.sodiumbackportpatch.translucency.TranslucencyManager;

@Mixin(value = RenderSectionManager.class, remap = false)
public abstract class RenderSectionManagerSchedulingMixin {
    @Shadow @Final private ChunkBuilder builder;
    @Shadow @Final private RenderRegionManager regions;
    @Shadow @Final private class_638 world;
    @Shadow @Final private ClonedChunkSectionCache sectionCache;
    @Shadow @Final private ConcurrentLinkedDeque<ChunkJobResult<ChunkBuildOutput>> buildResults;
    @Shadow private Map<ChunkUpdateType, ArrayDeque<RenderSection>> rebuildLists;
    @Shadow private int lastUpdatedFrame;
    @Shadow private SortedRenderLists renderLists;

    /**
     * Created in the constructor hook; supplies frame timing and the size, duration and upload
     * estimates for every task submitted here.
     */
    @Unique
    private SchedulerState sodiumModernBackport$scheduler;
    /**
     * Important jobs submitted under ONE_FRAME, handed to the next updateChunks call, where they
     * become that frame's blocking collector and are awaited.
     */
    @Unique
    private BackportJobCollector sodiumModernBackport$lastBlockingCollector;
    /**
     * Upload duration left after rebuild submission, read by the sort flush at the head of
     * uploadChunks; Long.MAX_VALUE means no limit.
     */
    @Unique
    private long sodiumModernBackport$sortUploadDurationBudget = Long.MAX_VALUE;
    @Unique
    private long sodiumModernBackport$sortUploadSizeBudget = Long.MAX_VALUE;
    /**
     * Set at the head of each updateChunks and taken, then nulled, by awaitNearbyZeroFrameSorts,
     * so each collector is awaited at most once.
     */
    @Unique
    private BackportSortCollector sodiumModernBackport$nearbyZeroFrameSorts;

    @Inject(
            method = "<init>",
            at = @At("RETURN"),
            remap = false
    )
    private void sodiumModernBackport$initScheduler(class_638 world, int renderDistance, CommandList commandList, CallbackInfo ci) {
        // Runs at RETURN so the shadowed final fields, such as regions and builder, are assigned
        // before they serve as registry keys.
        this.sodiumModernBackport$scheduler = new SchedulerState(world.method_8615());
        SchedulerRegistry.register(this.regions, this.sodiumModernBackport$scheduler);
        TranslucencyManager.registerWorkerScheduler(this.builder, this.sodiumModernBackport$scheduler);
    }

    @Inject(
            method = "destroy",
            at = @At("HEAD"),
            remap = false
    )
    private void sodiumModernBackport$unregisterScheduler(CallbackInfo ci) {
        // Unregisters with the same builder and regions instances used as keys at construction,
        // before the stock teardown runs.
        TranslucencyManager.unregisterWorkerScheduler(this.builder);
        SchedulerRegistry.remove(this.regions);
    }

    @Inject(
            method = "updateChunks",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void sodiumModernBackport$modernSchedule(boolean updateImmediately, CallbackInfo ci) {
        ((BackportPresentationState) this).sodiumModernBackport$beginChunkUpdateCycle();
        // Pre-scheduling runs before the config check, so both the modern and the stock path get
        // this frame's sort collector.
        this.sodiumModernBackport$nearbyZeroFrameSorts = this.sodiumModernBackport$preScheduleNearbySorts();
        if (!SodiumBackportPatch.CONFIG.modernScheduler) {
            return;
        }
        // Cancelling skips the stock body, so the section cache cleanup and region update must be
        // done here.
        ci.cancel();
        this.sectionCache.cleanup();
        this.regions.update();
        long frameDuration = this.sodiumModernBackport$scheduler.beginFrame();
        int frame = this.lastUpdatedFrame;
        // Jobs deferred by one frame last frame are awaited this frame.
        BackportJobCollector thisFrameBlocking = this.sodiumModernBackport$lastBlockingCollector;
        // Clearing the field means carried jobs are awaited only this frame. Without carried jobs,
        // a fresh collector with a Long.MAX_VALUE budget is used, and its results go to
        // buildResults.
        this.sodiumModernBackport$lastBlockingCollector = null;
        if (thisFrameBlocking == null) {
            thisFrameBlocking = new BackportJobCollector(Long.MAX_VALUE, this.buildResults::add);
        }

        // Immediate updates submit all three queues with no upload limit into the blocking
        // collector and wait for them. The frame records every submitted job as important, none as
        // deferred, and both budgets as unlimited.
        if (updateImmediately) {
            this.sodiumModernBackport$submitQueue(thisFrameBlocking, ChunkUpdateType.IMPORTANT_REBUILD, UploadBudget.UNLIMITED, frame);
            this.sodiumModernBackport$submitQueue(thisFrameBlocking, ChunkUpdateType.REBUILD, UploadBudget.UNLIMITED, frame);
            this.sodiumModernBackport$submitQueue(thisFrameBlocking, ChunkUpdateType.INITIAL_BUILD, UploadBudget.UNLIMITED, frame);
            thisFrameBlocking.awaitCompletion(this.builder);
            this.sodiumModernBackport$awaitNearbyZeroFrameSorts();
            this.sodiumModernBackport$sortUploadDurationBudget = Long.MAX_VALUE;
            this.sodiumModernBackport$sortUploadSizeBudget = Long.MAX_VALUE;
            SodiumBackportPatch.recordSchedulingFrame(
                    frameDuration,
                    thisFrameBlocking.size(),
                    0,
                    Long.MAX_VALUE,
                    Long.MAX_VALUE
            );
            return;
        }

        // The builder's estimate of the work time left this frame becomes the budget of the
        // deferred collector.
        long remainingDuration = ((BackportBuilderMetrics) this.builder).sodiumModernBackport$getRemainingDuration(frameDuration);
        // Takes a fraction of the frame duration, floored at the minimum. For example, with a
        // fraction of 0.1, a 16,000,000 ns frame gives 1,600,000 ns, unless the minimum is larger.
        long uploadDurationBudget = SodiumBackportPatch.CONFIG.modernUploadBudget
                ? Math.max((long) (frameDuration * SchedulerState.FRAME_DURATION_UPLOAD_FRACTION), SchedulerState.MIN_UPLOAD_DURATION_BUDGET)
                : Long.MAX_VALUE;
        long uploadSizeBudget = SodiumBackportPatch.CONFIG.modernUploadBudget
                ? ((BackportStagingBudget) this.regions.getStagingBuffer()).sodiumModernBackport$getUploadSizeLimit(frameDuration)
                : Long.MAX_VALUE;
        UploadBudget uploadBudget = SodiumBackportPatch.CONFIG.modernUploadBudget
                ? new UploadBudget(uploadDurationBudget, uploadSizeBudget)
                : UploadBudget.UNLIMITED;
        // Only the ONE_FRAME branch uses nextFrameBlocking. Deferred jobs are capped by
        // remainingDuration, so non-important rebuilds stop once the estimated frame time is
        // spent.
        BackportJobCollector nextFrameBlocking = new BackportJobCollector(Long.MAX_VALUE, this.buildResults::add);
        BackportJobCollector deferred = new BackportJobCollector(remainingDuration, this.buildResults::add);

        // The defer mode decides which collector receives the important rebuilds.
        BackportConfig.DeferMode mode = SodiumBackportPatch.CONFIG.deferMode();
        // ZERO_FRAMES puts important rebuilds in this frame's blocking collector with no upload
        // limit. ONE_FRAME carries them to the next frame under the shared budget. ALWAYS mixes
        // them with the ordinary deferred rebuilds. The recorded counts are size differences, so
        // in ZERO_FRAMES jobs carried from last frame are left out.
        switch (mode) {
            case ZERO_FRAMES -> {
                int importantBefore = thisFrameBlocking.size();
                this.sodiumModernBackport$submitQueue(thisFrameBlocking, ChunkUpdateType.IMPORTANT_REBUILD, UploadBudget.UNLIMITED, frame);
                SodiumBackportPatch.recordImportantDeferred("zero_frames", thisFrameBlocking.size() - importantBefore);
            }
            case ONE_FRAME -> {
                int importantBefore = nextFrameBlocking.size();
                this.sodiumModernBackport$submitQueue(nextFrameBlocking, ChunkUpdateType.IMPORTANT_REBUILD, uploadBudget, frame);
                SodiumBackportPatch.recordImportantDeferred("one_frame", nextFrameBlocking.size() - importantBefore);
            }
            case ALWAYS -> {
                int importantBefore = deferred.size();
                this.sodiumModernBackport$submitQueue(deferred, ChunkUpdateType.IMPORTANT_REBUILD, uploadBudget, frame);
                SodiumBackportPatch.recordImportantDeferred("always", deferred.size() - importantBefore);
            }
        }
        // Ordinary rebuilds, then initial builds, share whatever duration and upload budget the
        // important rebuilds left, so initial builds get only the remainder.
        this.sodiumModernBackport$submitQueue(deferred, ChunkUpdateType.REBUILD, uploadBudget, frame);
        this.sodiumModernBackport$submitQueue(deferred, ChunkUpdateType.INITIAL_BUILD, uploadBudget, frame);

        // Waits for carried jobs and zero-frame important jobs first, then for the nearby sorts
        // pre-scheduled at the top of this call.
        thisFrameBlocking.awaitCompletion(this.builder);
        this.sodiumModernBackport$awaitNearbyZeroFrameSorts();
        // The collector is carried over only when it holds jobs. Otherwise the field stays null
        // and the next frame builds a fresh unlimited collector.
        if (mode == BackportConfig.DeferMode.ONE_FRAME && nextFrameBlocking.size() > 0) {
            this.sodiumModernBackport$lastBlockingCollector = nextFrameBlocking;
        }
        // Upload budget not consumed by rebuild submission becomes the limit for sort uploads in
        // uploadChunks. ZERO_FRAMES important jobs used UploadBudget.UNLIMITED, so they leave this
        // budget untouched.
        this.sodiumModernBackport$sortUploadDurationBudget = uploadBudget.remainingDuration();
        this.sodiumModernBackport$sortUploadSizeBudget = uploadBudget.remainingSize();
        // ALWAYS reports 0 because its important jobs are counted in deferred.size(). ZERO_FRAMES
        // reports the whole blocking collector, which includes any jobs carried from the previous
        // frame.
        int important = switch (mode) {
            case ZERO_FRAMES -> thisFrameBlocking.size();
            case ONE_FRAME -> nextFrameBlocking.size();
            case ALWAYS -> 0;
        };
        SodiumBackportPatch.recordSchedulingFrame(
                frameDuration,
                important,
                deferred.size(),
                uploadDurationBudget,
                uploadSizeBudget
        );
    }

    @Inject(
            method = "updateChunks",
            at = @At("RETURN"),
            remap = false
    )
    private void sodiumModernBackport$finishStockSchedule(boolean updateImmediately, CallbackInfo ci) {
        // The modern path has already awaited sorts and set the budgets, so this hook only
        // completes the stock path.
        if (SodiumBackportPatch.CONFIG.modernScheduler) {
            return;
        }

        this.sodiumModernBackport$awaitNearbyZeroFrameSorts();
        this.sodiumModernBackport$sortUploadDurationBudget = Long.MAX_VALUE;
        this.sodiumModernBackport$sortUploadSizeBudget = Long.MAX_VALUE;
    }

    @Unique
    private BackportSortCollector sodiumModernBackport$preScheduleNearbySorts() {
        // An empty collector makes the later await return at once.
        if (!SodiumBackportPatch.isModernTranslucencyEnabled() || !SodiumBackportPatch.CONFIG.translucencyNearbyZeroFrameSorts) {
            return new BackportSortCollector();
        }

        try {
            class_4184 camera = class_310.method_1551().field_1773.method_19418();
            class_243 pos = camera.method_19326();
            // Publishes the position to CameraState before the same coordinates are used to
            // pre-schedule sorts for the current render lists.
            TranslucencyManager.CameraState.set(pos.field_1352, pos.field_1351, pos.field_1350);
            return TranslucencyManager.preScheduleVisibleSorts(this.renderLists, pos.field_1352, pos.field_1351, pos.field_1350);
        } catch (Throwable t) {
            // Failures that rethrowIfFatal lets through are recorded, and the frame goes on with
            // no zero-frame sorts.
            SodiumBackportPatch.rethrowIfFatal(t);
            SodiumBackportPatch.recordNearbyZeroFramePrepassFallback();
            return new BackportSortCollector();
        }
    }

    @Unique
    private void sodiumModernBackport$awaitNearbyZeroFrameSorts() {
        BackportSortCollector collector = this.sodiumModernBackport$nearbyZeroFrameSorts;
        // Nulled before waiting, so a second call in the same cycle, or a failed wait, does not
        // wait again.
        this.sodiumModernBackport$nearbyZeroFrameSorts = null;
        if (collector == null || collector.isEmpty()) {
            return;
        }

        long start = System.nanoTime();
        try {
            int observed = collector.awaitCompletion(this.builder);
            SodiumBackportPatch.recordNearbyZeroFrameWait(observed, System.nanoTime() - start);
        } catch (Throwable t) {
            SodiumBackportPatch.rethrowIfFatal(t);
            // A failed wait turns off modern translucency and clears its runtime state, so later
            // frames skip this work.
            SodiumBackportPatch.disableModernTranslucency("zero-frame-wait", t);
            TranslucencyManager.disableRuntimeState();
        }
    }

    @Inject(
            method = "uploadChunks",
            at = @At("HEAD"),
            remap = false
    )
    private void sodiumModernBackport$flushAsyncSortUploads(CallbackInfo ci) {
        if (!SodiumBackportPatch.isModernTranslucencyEnabled()) {
            return;
        }

        try (CommandList commandList = RenderDevice.INSTANCE.createCommandList()) {
            // Uses the budgets left by this frame's updateChunks. The command list is closed by
            // try-with-resources even when the flush throws.
            TranslucencyManager.flushCompletedSorts(commandList, this.sodiumModernBackport$sortUploadDurationBudget, this.sodiumModernBackport$sortUploadSizeBudget);
        } catch (Throwable t) {
            SodiumBackportPatch.rethrowIfFatal(t);
            SodiumBackportPatch.disableModernTranslucency("async-sort-upload", t);
            TranslucencyManager.disableRuntimeState();
        }
    }

    @Unique
    private void sodiumModernBackport$submitQueue(
            BackportJobCollector collector,
            ChunkUpdateType type,
            UploadBudget uploadBudget,
            int frame
    ) {
        // The map must hold a deque for every type passed in, or this loop throws a
        // NullPointerException.
        ArrayDeque<RenderSection> queue = this.rebuildLists.get(type);
        // Stops at the first of three things: an empty queue, a collector out of duration budget,
        // or an exhausted upload budget. Sections not taken stay queued for later frames.
        while (!queue.isEmpty() && collector.hasBudgetRemaining() && uploadBudget.isAvailable()) {
            RenderSection section = queue.remove();
            // Disposed sections are dropped without touching their submitted frame or pending
            // update.
            if (section.isDisposed()) {
                continue;
            }

            // The cast through Object works because this mixin is the RenderSectionManager
            // instance at runtime.
            ChunkBuilderMeshingTask task = ((RenderSectionManager)(Object)this).createRebuildTask(section, frame);
            if (task != null) {
                // The size estimate drives both the build duration estimate, which is keyed by
                // task class, and the upload duration estimate. All three are attached to the task
                // together with the scheduler.
                long size = this.sodiumModernBackport$scheduler.estimateSize(section);
                long duration = this.sodiumModernBackport$scheduler.estimateDuration(task.getClass(), size);
                long uploadDuration = this.sodiumModernBackport$scheduler.estimateUploadDuration(size);
                ((BackportTaskState) task).sodiumModernBackport$setEstimates(size, duration, uploadDuration, this.sodiumModernBackport$scheduler);

                // Each finished job is reported to the collector's onJobFinished callback.
                ChunkJobTyped<ChunkBuilderMeshingTask, ChunkBuildOutput> job = this.builder.scheduleTask(task, type.isImportant(), collector::onJobFinished);
                if (job instanceof BackportJobState state) {
                    // The blocking flag reads the current defer mode, matching the ZERO_FRAMES
                    // branch that sends important rebuilds to this frame's blocking collector.
                    state.sodiumModernBackport$setBlocking(type == ChunkUpdateType.IMPORTANT_REBUILD
                            && SodiumBackportPatch.CONFIG.deferMode() == BackportConfig.DeferMode.ZERO_FRAMES);
                }
                collector.add(job);
                // The upload budget is charged after scheduling, so the section that overshoots is
                // still submitted, and the loop check stops the next one.
                uploadBudget.consume(uploadDuration, size);
                section.setBuildCancellationToken(job);
            } else {
                // With no task, an empty build result goes straight to buildResults and no job or
                // cancellation token is kept.
                this.buildResults.add(ChunkJobResult.successfully(new ChunkBuildOutput(section, BuiltSectionInfo.EMPTY, Collections.emptyMap(), frame)));
                section.setBuildCancellationToken(null);
            }

            // Both branches stamp the submitted frame and clear the pending update, so the section
            // does not stay marked for rebuild.
            section.setLastSubmittedFrame(frame);
            section.setPendingUpdate(null);
        }
    }
}
