package me.jellysquid.mods.sodium.client.gl.arena;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.jellysquid.mods.sodium.client.gl.arena.staging.StagingBuffer;
import me.jellysquid.mods.sodium.client.gl.buffer.GlBuffer;
import me.jellysquid.mods.sodium.client.gl.buffer.GlBufferUsage;
import me.jellysquid.mods.sodium.client.gl.buffer.GlMutableBuffer;
import me.jellysquid.mods.sodium.client.gl.device.CommandList;

/**
 * Stand-in for Sodium's buffer arena: one buffer of capacity elements of stride bytes, handed out
 * first-fit as segments. Uploads go through the staging buffer; when they do not fit, the arena
 * packs its segments into a larger buffer.
 */
public class GlBufferArena {
    private static final GlBufferUsage BUFFER_USAGE = GlBufferUsage.STATIC_DRAW;

    private final StagingBuffer stagingBuffer;
    private GlMutableBuffer arenaBuffer;
    private GlBufferSegment head;
    private long capacity;
    private long used;
    private int stride;

    public GlBufferArena(CommandList commands, int initialCapacity, int stride, StagingBuffer stagingBuffer) {
        this.capacity = initialCapacity;
        this.stride = stride;
        this.stagingBuffer = stagingBuffer;
        this.head = new GlBufferSegment(this, 0, initialCapacity);
        this.head.setFree(true);
        this.arenaBuffer = commands.createMutableBuffer();
        commands.allocateStorage(this.arenaBuffer, this.capacity * this.stride, BUFFER_USAGE);
    }

    /**
     * Moves every used segment, packed in offset order from the start, into a buffer of the new
     * capacity.
     */
    private void resize(CommandList commandList, long newCapacity) {
        if (this.used > newCapacity) {
            throw new UnsupportedOperationException("New capacity must be at least the used size");
        }
        List<GlBufferSegment> usedSegments = new ArrayList<>();
        for (GlBufferSegment segment = this.head; segment != null; segment = segment.next) {
            if (!segment.isFree()) {
                usedSegments.add(segment);
            }
        }
        List<PendingBufferCopyCommand> copies = new ArrayList<>();
        int writeOffset = 0;
        for (GlBufferSegment segment : usedSegments) {
            copies.add(new PendingBufferCopyCommand(segment.getOffset(), writeOffset, segment.getLength()));
            writeOffset += segment.getLength();
        }
        this.transferSegments(commandList, copies, newCapacity);

        GlBufferSegment previous = null;
        writeOffset = 0;
        this.head = null;
        for (GlBufferSegment segment : usedSegments) {
            segment.setOffset(writeOffset);
            writeOffset += segment.getLength();
            previous = this.link(previous, segment);
        }
        if (this.capacity > writeOffset) {
            GlBufferSegment tail = new GlBufferSegment(this, writeOffset, (int) (this.capacity - writeOffset));
            tail.setFree(true);
            this.link(previous, tail);
        }
    }

    private GlBufferSegment link(GlBufferSegment previous, GlBufferSegment segment) {
        segment.prev = previous;
        segment.next = null;
        if (previous == null) {
            this.head = segment;
        } else {
            previous.next = segment;
        }
        return segment;
    }

    private void transferSegments(CommandList commandList, Collection<PendingBufferCopyCommand> list, long capacity) {
        if (capacity * this.stride >= 0x100000000L) {
            throw new IllegalArgumentException("Maximum arena buffer size is 4 GiB");
        }
        GlMutableBuffer src = this.arenaBuffer;
        GlMutableBuffer dst = commandList.createMutableBuffer();
        commandList.allocateStorage(dst, capacity * this.stride, BUFFER_USAGE);
        for (PendingBufferCopyCommand command : list) {
            commandList.copyBufferSubData(src, dst, (long) command.getReadOffset() * this.stride,
                    (long) command.getWriteOffset() * this.stride, (long) command.getLength() * this.stride);
        }
        commandList.deleteBuffer(src);
        this.arenaBuffer = dst;
        this.capacity = capacity;
    }

    public long getCapacity() {
        return this.capacity;
    }

    public GlBuffer getBufferObject() {
        return this.arenaBuffer;
    }

    /**
     * This method is public here and takes the first free segment that is large enough, keeping
     * its start and splitting off the rest after it. Sodium's arena keeps this method private and
     * chooses the best fit instead: an exact-size free segment, else the smallest one that fits.
     * It then carves the allocation from that segment's end.
     */
    public GlBufferSegment alloc(int size) {
        for (GlBufferSegment segment = this.head; segment != null; segment = segment.next) {
            if (!segment.isFree() || segment.getLength() < size) {
                continue;
            }
            if (segment.getLength() > size) {
                GlBufferSegment rest = new GlBufferSegment(this, segment.getOffset() + size, segment.getLength() - size);
                rest.setFree(true);
                rest.prev = segment;
                rest.next = segment.next;
                if (segment.next != null) {
                    segment.next.prev = rest;
                }
                segment.next = rest;
                segment.setLength(size);
            }
            segment.setFree(false);
            this.used += size;
            return segment;
        }
        return null;
    }

    public void free(GlBufferSegment segment) {
        if (segment.isFree()) {
            throw new IllegalStateException("Segment was already freed");
        }
        segment.setFree(true);
        this.used -= segment.getLength();
        if (segment.next != null && segment.next.isFree()) {
            this.merge(segment, segment.next);
        }
        if (segment.prev != null && segment.prev.isFree()) {
            this.merge(segment.prev, segment);
        }
    }

    private void merge(GlBufferSegment first, GlBufferSegment second) {
        first.setLength(first.getLength() + second.getLength());
        first.next = second.next;
        if (second.next != null) {
            second.next.prev = first;
        }
    }

    public void delete(CommandList commands) {
        commands.deleteBuffer(this.arenaBuffer);
    }

    /**
     * Returns whether the arena moved to another buffer, which invalidates everything bound to
     * the old one.
     */
    public boolean upload(CommandList commandList, Stream<PendingUpload> stream) {
        GlBuffer buffer = this.arenaBuffer;
        List<PendingUpload> queue = stream.collect(Collectors.toCollection(LinkedList::new));
        this.tryUploads(commandList, queue);
        if (!queue.isEmpty()) {
            long pending = 0;
            for (PendingUpload upload : queue) {
                pending += this.elements(upload);
            }
            this.resize(commandList, Math.max(this.capacity * 2, this.used + pending));
            this.tryUploads(commandList, queue);
            if (!queue.isEmpty()) {
                throw new RuntimeException("Failed to upload all buffers");
            }
        }
        return this.arenaBuffer != buffer;
    }

    private void tryUploads(CommandList commandList, List<PendingUpload> queue) {
        queue.removeIf(upload -> this.tryUpload(commandList, upload));
        this.stagingBuffer.flush(commandList);
    }

    private boolean tryUpload(CommandList commandList, PendingUpload upload) {
        GlBufferSegment segment = this.alloc(this.elements(upload));
        if (segment == null) {
            return false;
        }
        ByteBuffer data = upload.getDataBuffer().getDirectBuffer();
        this.stagingBuffer.enqueueCopy(commandList, data, this.arenaBuffer, (long) segment.getOffset() * this.stride);
        upload.setResult(segment);
        return true;
    }

    private int elements(PendingUpload upload) {
        return (upload.getDataBuffer().getLength() + this.stride - 1) / this.stride;
    }
}
