/*
 * After Sodium meshes a section, analyses its translucent mesh and attaches sort data to the build
 * output, optionally swapping in a replacement mesh and a camera-sorted index buffer built on the
 * worker thread. It also exposes the task's section to other code. The attachment is
 * all-or-nothing: any throwable restores the output's earlier fields, puts back the original mesh
 * and frees buffers made here, then the failure is recorded instead of propagated unless it is
 * fatal. The original vertex data is freed only after a replacement is installed and the whole
 * step succeeded.
 */
package tribes33.sodiumbackportpatch.mixin;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import me.jellysquid.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask;
import me.jellysquid.mods.sodium.client.render.chunk.data.BuiltSectionMeshParts;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.util.NativeBuffer;
import me.jellysquid.mods.sodium.client.util.task.CancellationToken;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import tribes33.sodiumbackportpatch.SodiumBackportPatch;
import tribes33.sodiumbackportpatch.api.BackportMeshingTaskInfo;
import tribes33.sodiumbackportpatch.api.BackportTranslucentOutput;
import tribes33.sodiumbackportpatch.api.BackportTranslucentSection;
import tribes33.sodiumbackportpatch.translucency.TranslucencyManager;
import tribes33.sodiumbackportpatch.translucency.TranslucentMeshAnalyzer;
import tribes33.sodiumbackportpatch.translucency.TranslucentSectionData;

@Mixin(value = ChunkBuilderMeshingTask.class, remap = false)
public abstract class ChunkBuilderMeshingTaskMixin implements BackportMeshingTaskInfo {
    @Shadow @Final private RenderSection render;

    @Override
    public RenderSection sodiumModernBackport$getRenderSection() {
        return this.render;
    }

    /**
     * Runs at RETURN so it sees the finished output; a null output or one without a translucent
     * mesh is left untouched.
     */
    @Inject(method = "execute(Lme/jellysquid/mods/sodium/client/render/chunk/compile/ChunkBuildContext;Lme/jellysquid/mods/sodium/client/util/task/CancellationToken;)Lme/jellysquid/mods/sodium/client/render/chunk/compile/ChunkBuildOutput;", at = @At("RETURN"), remap = false)
    private void sodiumModernBackport$analyzeTranslucency(ChunkBuildContext context, CancellationToken cancellationToken, CallbackInfoReturnable<ChunkBuildOutput> cir) {
        if (!SodiumBackportPatch.isModernTranslucencyEnabled()) {
            return;
        }
        ChunkBuildOutput output = cir.getReturnValue();
        if (output == null) {
            return;
        }
        BuiltSectionMeshParts mesh = output.getMesh(DefaultTerrainRenderPasses.TRANSLUCENT);
        if (mesh == null) {
            return;
        }
        TranslucentMeshAnalyzer.Analysis analysis = null;
        NativeBuffer initialIndex = null;
        NativeBuffer transferredIndex = null;
        BackportTranslucentOutput outputExt = (BackportTranslucentOutput) output;
        // Earlier values are captured so the catch block can restore the output exactly as it was.
        TranslucentSectionData oldData = outputExt.sodiumModernBackport$getTranslucentData();
        NativeBuffer oldInitialIndex = outputExt.sodiumModernBackport$getInitialIndexBuffer();
        boolean oldReuse = outputExt.sodiumModernBackport$isReusingUploadedIndexData();
        boolean replacementInstalled = false;
        boolean success = false;
        try {
            analysis = TranslucentMeshAnalyzer.analyzeForOutput(mesh);
            if (analysis == null) {
                return;
            }
            TranslucentSectionData data = analysis.data();
            TranslucentSectionData previous = ((BackportTranslucentSection)this.render).sodiumModernBackport$getTranslucentData();
            // When the new data is index-compatible with the section's current data, the uploaded
            // index stays valid, so sort state is inherited and no new index buffer is built.
            boolean reuseUploaded = data.isIndexCompatibleWith(previous);
            if (reuseUploaded) {
                data.inheritSortStateFrom(previous);
            } else if (data.sortType() != TranslucentSectionData.SortType.ANY_ORDER && !cancellationToken.isCancelled()) {
                TranslucencyManager.CameraState.Snapshot camera = TranslucencyManager.CameraState.snapshot();
                initialIndex = data.createIndexBuffer(
                    camera.x(),
                    camera.y(),
                    camera.z(),
                    this.render.getOriginX(),
                    this.render.getOriginY(),
                    this.render.getOriginZ()
                );
                // Cancellation is checked again because building the index takes time; the buffer
                // is freed here since nothing else owns it yet.
                if (cancellationToken.isCancelled()) {
                    initialIndex.free();
                    initialIndex = null;
                }
            }
            if (analysis.replacementMesh() != null) {
                output.meshes.put(DefaultTerrainRenderPasses.TRANSLUCENT, analysis.replacementMesh());
                replacementInstalled = true;
            }
            outputExt.sodiumModernBackport$setTranslucentData(data);
            outputExt.sodiumModernBackport$setReusingUploadedIndexData(reuseUploaded);
            // Ownership moves to the output, which frees it on delete; nulling the local keeps the
            // catch block from freeing it again.
            if (initialIndex != null) {
                outputExt.sodiumModernBackport$setInitialIndexBuffer(initialIndex);
                transferredIndex = initialIndex;
                SodiumBackportPatch.recordInitialIndexWorker(initialIndex.getLength());
                initialIndex = null;
            }
            success = true;
        } catch (Throwable t) {
            if (initialIndex != null) {
                initialIndex.free();
            }
            outputExt.sodiumModernBackport$setTranslucentData(oldData);
            outputExt.sodiumModernBackport$setReusingUploadedIndexData(oldReuse);
            outputExt.sodiumModernBackport$setInitialIndexBuffer(oldInitialIndex);
            // The transferred buffer is freed only when it is not the one just restored, so the
            // output never keeps a freed buffer.
            if (transferredIndex != null && transferredIndex != oldInitialIndex) {
                transferredIndex.free();
            }
            // The original mesh's vertex data is still alive here because it is freed only on
            // success.
            if (replacementInstalled) {
                output.meshes.put(DefaultTerrainRenderPasses.TRANSLUCENT, mesh);
            }
            if (analysis != null && analysis.replacementMesh() != null) {
                analysis.replacementMesh().getVertexData().free();
            }
            // For non-fatal failures the output keeps Sodium's original mesh without the extra
            // translucency data.
            SodiumBackportPatch.rethrowIfFatal(t);
            SodiumBackportPatch.recordTranslucencyAnalysisFailure("worker fail-open: " + t.getClass().getSimpleName());
        }
        // Deferred to here because the catch path still needs the original mesh to restore it.
        if (success && replacementInstalled) {
            mesh.getVertexData().free();
        }
    }
}
