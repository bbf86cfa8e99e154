package me.jellysquid.mods.sodium.client.gl.arena;

/**
 * Stand-in for Sodium's copy of a run of elements when the arena moves to a new buffer.
 */
public class PendingBufferCopyCommand {
    private final int readOffset;
    private final int writeOffset;
    private final int length;

    PendingBufferCopyCommand(int readOffset, int writeOffset, int length) {
        this.readOffset = readOffset;
        this.writeOffset = writeOffset;
        this.length = length;
    }

    public int getReadOffset() {
        return this.readOffset;
    }

    public int getWriteOffset() {
        return this.writeOffset;
    }

    public int getLength() {
        return this.length;
    }
}
