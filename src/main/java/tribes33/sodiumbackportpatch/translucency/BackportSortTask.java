/*
 * Chunk-builder task that builds a camera-ordered index buffer for one section's translucent data.
 * It returns the buffer together with the camera position, resort decision and sequence number the
 * task was created with. Cancellation and section disposal are checked before and after the sort,
 * and a null result means nothing was produced.
 */
package tribes33.sodiumbackportpatch.translucency;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import me.jellysquid.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderTask;
import me.jellysquid.mods.sodium.client.util.task.CancellationToken;

public final class BackportSortTask extends ChunkBuilderTask<BackportSortTask.Output> {
    private final RenderSection section;
    private final TranslucentSectionData data;
    private final double cameraX;
    private final double cameraY;
    private final double cameraZ;
    private final TranslucentSectionData.ResortDecision decision;
    private final long sequence;

    public BackportSortTask(RenderSection section, TranslucentSectionData data, double cameraX, double cameraY, double cameraZ, TranslucentSectionData.ResortDecision decision, long sequence) {
        this.section = section;
        this.data = data;
        this.cameraX = cameraX;
        this.cameraY = cameraY;
        this.cameraZ = cameraZ;
        this.decision = decision;
        this.sequence = sequence;
    }

    @Override
    public Output execute(ChunkBuildContext context, CancellationToken cancellationToken) {
        if (cancellationToken.isCancelled() || this.section.isDisposed()) {
            return null;
        }

        // Passes both the camera and the section origin, so the sort depends on where the camera
        // sits relative to this section.
        TranslucentSectionData.DetachedSort sort = this.data.createDetachedIndexBuffer(
                this.cameraX,
                this.cameraY,
                this.cameraZ,
                this.section.getOriginX(),
                this.section.getOriginY(),
                this.section.getOriginZ()
        );
        // Cancellation can arrive while sorting. No Output will carry the buffer onward, so it is
        // freed here.
        if (cancellationToken.isCancelled() || this.section.isDisposed()) {
            sort.buffer().free();
            return null;
        }
        return new Output(this.section, this.data, sort, this.cameraX, this.cameraY, this.cameraZ, this.decision, this.sequence);
    }

    /**
     * Whoever receives this record takes ownership of the sort buffer inside it.
     */
    public record Output(RenderSection section,
                         TranslucentSectionData data,
                         TranslucentSectionData.DetachedSort sort,
                         double cameraX,
                         double cameraY,
                         double cameraZ,
                         TranslucentSectionData.ResortDecision decision,
                         long sequence) {
    }
}
