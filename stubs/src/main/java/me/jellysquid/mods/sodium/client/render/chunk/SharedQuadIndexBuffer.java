package me.jellysquid.mods.sodium.client.render.chunk;

import java.nio.ByteBuffer;

import me.jellysquid.mods.sodium.client.gl.buffer.GlBuffer;
import me.jellysquid.mods.sodium.client.gl.buffer.GlBufferUsage;
import me.jellysquid.mods.sodium.client.gl.buffer.GlMutableBuffer;
import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.util.NativeBuffer;

/**
 * Stand-in for Sodium's index buffer shared by unsorted draws: quad q takes vertices 4q to 4q + 3
 * as triangles (0, 1, 2) and (2, 3, 0), so any command can start at element 0 and pick its quads
 * through the base vertex.
 */
public class SharedQuadIndexBuffer {
    private final GlMutableBuffer buffer;
    private final IndexType indexType;
    private int maxQuads;

    public SharedQuadIndexBuffer(CommandList commandList, IndexType indexType) {
        this.buffer = commandList.createMutableBuffer();
        this.indexType = indexType;
    }

    public void ensureCapacity(CommandList commandList, int elementCount) {
        int quads = elementCount / 6;
        if (quads <= this.maxQuads) {
            return;
        }
        int capacity = Math.max(quads, this.maxQuads * 2);
        NativeBuffer data = new NativeBuffer(capacity * 6 * this.indexType.getBytesPerElement());
        try {
            this.indexType.createIndexBuffer(data.getDirectBuffer(), capacity);
            commandList.uploadData(this.buffer, data.getDirectBuffer(), GlBufferUsage.STATIC_DRAW);
        } finally {
            data.free();
        }
        this.maxQuads = capacity;
    }

    public GlBuffer getBufferObject() {
        return this.buffer;
    }

    public void delete(CommandList commandList) {
        commandList.deleteBuffer(this.buffer);
    }

    public enum IndexType {
        /**
         * This stub has only a 32-bit index type, unlike Sodium, which also offers a 16-bit type
         * for smaller buffers.
         */
        INTEGER(Integer.BYTES);

        private final int bytesPerElement;

        IndexType(int bytesPerElement) {
            this.bytesPerElement = bytesPerElement;
        }

        public int getBytesPerElement() {
            return this.bytesPerElement;
        }

        public void createIndexBuffer(ByteBuffer buffer, int quads) {
            for (int quad = 0, position = 0; quad < quads; quad++) {
                int vertex = quad * 4;
                for (int corner : new int[] {0, 1, 2, 2, 3, 0}) {
                    buffer.putInt(position, vertex + corner);
                    position += Integer.BYTES;
                }
            }
        }
    }
}
