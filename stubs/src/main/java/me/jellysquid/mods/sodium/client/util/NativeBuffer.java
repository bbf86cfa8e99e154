package me.jellysquid.mods.sodium.client.util;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

/**
 * Stand-in for Sodium's NativeBuffer: off-heap memory that its owner frees exactly once.
 */
public class NativeBuffer {
    private final int length;
    private long address;

    public NativeBuffer(int length) {
        if (length <= 0) {
            throw new IllegalArgumentException("length must be positive: " + length);
        }
        this.length = length;
        this.address = MemoryUtil.nmemCalloc(1, length);
        if (this.address == MemoryUtil.NULL) {
            throw new OutOfMemoryError("Cannot allocate " + length + " bytes");
        }
    }

    /**
     * A fresh view over the whole buffer each call, so one reader's position never moves
     * another's.
     */
    public ByteBuffer getDirectBuffer() {
        if (this.address == MemoryUtil.NULL) {
            throw new IllegalStateException("Buffer was freed");
        }
        return MemoryUtil.memByteBuffer(this.address, this.length);
    }

    public int getLength() {
        return this.length;
    }

    public void free() {
        if (this.address == MemoryUtil.NULL) {
            throw new IllegalStateException("Buffer was already freed");
        }
        MemoryUtil.nmemFree(this.address);
        this.address = MemoryUtil.NULL;
    }
}
