package me.jellysquid.mods.sodium.client.gl.device;

import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.Pointer;

/**
 * Stand-in for Sodium's multi-draw command batch: native arrays of base vertex and element count
 * (4 bytes each) and element pointer (pointer size) per command, filled up to size.
 */
public class MultiDrawBatch {
    public final long pBaseVertex;
    public final long pElementCount;
    public final long pElementPointer;
    public int size;

    private boolean deleted;

    public MultiDrawBatch(int capacity) {
        this.pBaseVertex = MemoryUtil.nmemCalloc(capacity, Integer.BYTES);
        this.pElementCount = MemoryUtil.nmemCalloc(capacity, Integer.BYTES);
        this.pElementPointer = MemoryUtil.nmemCalloc(capacity, Pointer.POINTER_SIZE);
    }

    public boolean isEmpty() {
        return this.size <= 0;
    }

    /**
     * The largest element count of one command, which the shared index buffer must cover.
     */
    public int getIndexBufferSize() {
        int elements = 0;
        for (int i = 0; i < this.size; i++) {
            elements = Math.max(elements, MemoryUtil.memGetInt(this.pElementCount + (long) i * Integer.BYTES));
        }
        return elements;
    }

    public void clear() {
        this.size = 0;
    }

    public void delete() {
        if (this.deleted) {
            throw new IllegalStateException("Batch was already deleted");
        }
        this.deleted = true;
        MemoryUtil.nmemFree(this.pBaseVertex);
        MemoryUtil.nmemFree(this.pElementCount);
        MemoryUtil.nmemFree(this.pElementPointer);
    }
}
