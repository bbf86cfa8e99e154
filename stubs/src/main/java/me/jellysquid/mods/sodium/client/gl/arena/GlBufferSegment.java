package me.jellysquid.mods.sodium.client.gl.arena;

/**
 * Stand-in for Sodium's arena segment: a range of elements in the arena's buffer, free or in use,
 * linked to its neighbours in offset order.
 */
public class GlBufferSegment {
    private final GlBufferArena arena;
    private int offset;
    private int length;
    private boolean free;
    GlBufferSegment prev;
    GlBufferSegment next;

    GlBufferSegment(GlBufferArena arena, int offset, int length) {
        this.arena = arena;
        this.offset = offset;
        this.length = length;
    }

    public int getOffset() {
        return this.offset;
    }

    public int getLength() {
        return this.length;
    }

    public void delete() {
        this.arena.free(this);
    }

    boolean isFree() {
        return this.free;
    }

    void setFree(boolean free) {
        this.free = free;
    }

    void setOffset(int offset) {
        this.offset = offset;
    }

    void setLength(int length) {
        this.length = length;
    }
}
