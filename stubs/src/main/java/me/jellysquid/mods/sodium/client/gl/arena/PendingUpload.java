package me.jellysquid.mods.sodium.client.gl.arena;

import me.jellysquid.mods.sodium.client.util.NativeBuffer;

/**
 * Stand-in for Sodium's pending arena upload: the data, and the segment it landed in.
 */
public class PendingUpload {
    private final NativeBuffer data;
    private GlBufferSegment result;

    public PendingUpload(NativeBuffer data) {
        this.data = data;
    }

    public NativeBuffer getDataBuffer() {
        return this.data;
    }

    public GlBufferSegment getResult() {
        if (this.result == null) {
            throw new IllegalStateException("Upload has not been made");
        }
        return this.result;
    }

    void setResult(GlBufferSegment result) {
        this.result = result;
    }
}
