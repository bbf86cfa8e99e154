package me.jellysquid.mods.sodium.client.gl.buffer;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

/**
 * Stand-in for Sodium's GL buffer object. The renderer stand-in keeps a buffer's bytes in memory,
 * so what was uploaded can be read back; every access outside the storage or after deletion
 * fails, as the driver would.
 */
public abstract class GlBuffer {
    private long address;
    private long size;
    private boolean deleted;

    public long getSize() {
        return this.size;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    /**
     * The bytes from offset to offset + length, for reading or writing.
     */
    public ByteBuffer view(long offset, long length) {
        if (this.deleted) {
            throw new IllegalStateException("Buffer was deleted");
        }
        if (offset < 0 || length < 0 || offset + length > this.size) {
            throw new IndexOutOfBoundsException("Range " + offset + "+" + length + " outside buffer of " + this.size + " bytes");
        }
        return MemoryUtil.memByteBuffer(this.address + offset, (int) length);
    }

    public void allocate(long bytes) {
        if (this.deleted) {
            throw new IllegalStateException("Buffer was deleted");
        }
        this.release();
        this.address = bytes > 0 ? MemoryUtil.nmemCalloc(1, bytes) : MemoryUtil.NULL;
        this.size = bytes;
    }

    public void delete() {
        if (this.deleted) {
            throw new IllegalStateException("Buffer was already deleted");
        }
        this.release();
        this.deleted = true;
    }

    private void release() {
        if (this.address != MemoryUtil.NULL) {
            MemoryUtil.nmemFree(this.address);
            this.address = MemoryUtil.NULL;
        }
        this.size = 0;
    }
}
