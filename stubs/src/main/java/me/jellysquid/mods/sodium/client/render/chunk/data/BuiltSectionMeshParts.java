package me.jellysquid.mods.sodium.client.render.chunk.data;

import me.jellysquid.mods.sodium.client.gl.util.VertexRange;
import me.jellysquid.mods.sodium.client.util.NativeBuffer;

/**
 * Stand-in for Sodium's mesh of one pass of a section: the vertex data and, per facing, the range
 * of vertices that face that way (null where none do).
 */
public class BuiltSectionMeshParts {
    private final NativeBuffer buffer;
    private final VertexRange[] ranges;

    public BuiltSectionMeshParts(NativeBuffer buffer, VertexRange[] ranges) {
        this.buffer = buffer;
        this.ranges = ranges;
    }

    public NativeBuffer getVertexData() {
        return this.buffer;
    }

    public VertexRange[] getVertexRanges() {
        return this.ranges;
    }
}
