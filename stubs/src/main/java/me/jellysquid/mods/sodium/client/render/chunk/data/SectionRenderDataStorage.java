package me.jellysquid.mods.sodium.client.render.chunk.data;

import me.jellysquid.mods.sodium.client.gl.arena.GlBufferSegment;
import me.jellysquid.mods.sodium.client.gl.util.VertexRange;
import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;

import org.lwjgl.system.MemoryUtil;

/**
 * Stand-in for Sodium's per-region, per-pass draw records: each section's arena segment, and its
 * native record written from the mesh's facing ranges.
 */
public class SectionRenderDataStorage {
    private static final int SECTIONS = 256;

    private final GlBufferSegment[] allocations = new GlBufferSegment[SECTIONS];
    private final long pMeshDataArray = MemoryUtil.nmemCalloc(SECTIONS, SectionRenderDataUnsafe.STRIDE);
    private boolean deleted;

    /**
     * Vertex offsets count from the arena's start. A facing without vertices takes the offset
     * where its range would begin, so facing 0 always names the section's first vertex.
     */
    public void setMeshes(int sectionIndex, GlBufferSegment allocation, VertexRange[] ranges) {
        this.removeMeshes(sectionIndex);
        this.allocations[sectionIndex] = allocation;
        long pMeshData = this.getDataPointer(sectionIndex);
        int sliceMask = 0;
        int next = 0;
        for (int facing = 0; facing < ModelQuadFacing.COUNT; facing++) {
            VertexRange range = ranges[facing];
            // Each range's own start is read here, while Sodium lays the facings back to back from
            // the segment's start by adding up their counts; the two agree only when the ranges
            // are packed in facing order from vertex 0.
            int start = range != null ? range.vertexStart() : next;
            int count = range != null ? range.vertexCount() : 0;
            SectionRenderDataUnsafe.setVertexOffset(pMeshData, facing, allocation.getOffset() + start);
            SectionRenderDataUnsafe.setElementCount(pMeshData, facing, (count >> 2) * 6);
            if (count > 0) {
                sliceMask |= 1 << facing;
            }
            next = start + count;
        }
        SectionRenderDataUnsafe.setSliceMask(pMeshData, sliceMask);
    }

    public void removeMeshes(int sectionIndex) {
        if (this.allocations[sectionIndex] != null) {
            this.allocations[sectionIndex].delete();
            this.allocations[sectionIndex] = null;
        }
        MemoryUtil.memSet(this.getDataPointer(sectionIndex), 0, SectionRenderDataUnsafe.STRIDE);
    }

    public long getDataPointer(int sectionIndex) {
        if (this.deleted) {
            throw new IllegalStateException("Storage was deleted");
        }
        return this.pMeshDataArray + (long) sectionIndex * SectionRenderDataUnsafe.STRIDE;
    }

    public void delete() {
        for (int i = 0; i < SECTIONS; i++) {
            if (this.allocations[i] != null) {
                this.allocations[i].delete();
                this.allocations[i] = null;
            }
        }
        this.deleted = true;
        MemoryUtil.nmemFree(this.pMeshDataArray);
    }
}
