package me.jellysquid.mods.sodium.client.gl.arena.staging;

import it.unimi.dsi.fastutil.PriorityQueue;
import it.unimi.dsi.fastutil.objects.ObjectArrayFIFOQueue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import me.jellysquid.mods.sodium.client.gl.buffer.GlBuffer;
import me.jellysquid.mods.sodium.client.gl.buffer.GlBufferUsage;
import me.jellysquid.mods.sodium.client.gl.buffer.GlMutableBuffer;
import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.gl.sync.GlFence;

/**
 * Stand-in for Sodium's persistently mapped staging ring. Data is written into the ring, flush
 * copies it to its targets and fences that region; a region's bytes are written again only after
 * its fence has signalled.
 */
public class MappedStagingBuffer implements StagingBuffer {
    private static final int DEFAULT_CAPACITY = 16 * 1024 * 1024;

    private final GlMutableBuffer mappedBuffer;
    private final int capacity;
    private final PriorityQueue<FencedRegion> fencedRegions = new ObjectArrayFIFOQueue<>();
    private final List<CopyCommand> pendingCopies = new ArrayList<>();
    private int writeOffset;
    private int pendingBytes;
    private int fencedBytes;

    private record CopyCommand(GlBuffer buffer, long readOffset, long writeOffset, long length) {
    }

    private record FencedRegion(GlFence fence, int length) {
    }

    public MappedStagingBuffer(CommandList commandList) {
        this(commandList, DEFAULT_CAPACITY);
    }

    public MappedStagingBuffer(CommandList commandList, int capacity) {
        this.capacity = capacity;
        // The ring here is plain memory from allocateStorage, where Sodium allocates immutable
        // storage and maps it persistently for writing.
        this.mappedBuffer = commandList.createMutableBuffer();
        commandList.allocateStorage(this.mappedBuffer, capacity, GlBufferUsage.STREAM_COPY);
    }

    @Override
    public void enqueueCopy(CommandList commandList, ByteBuffer data, GlBuffer dst, long writeOffset) {
        int length = data.remaining();
        if (length > this.capacity) {
            // Larger than the whole ring: goes straight to its target, as an unstaged upload.
            dst.view(writeOffset, length).put(data.duplicate());
            return;
        }
        int start = this.writeOffset;
        int skipped = 0;
        if (start + length > this.capacity) {
            skipped = this.capacity - start;
            start = 0;
        }
        while (this.fencedBytes + this.pendingBytes + skipped + length > this.capacity) {
            if (!this.pendingCopies.isEmpty()) {
                this.flush(commandList);
            } else {
                FencedRegion oldest = this.fencedRegions.dequeue();
                oldest.fence().sync();
                oldest.fence().delete();
                this.fencedBytes -= oldest.length();
            }
        }
        this.mappedBuffer.view(start, length).put(data.duplicate());
        this.pendingCopies.add(new CopyCommand(dst, start, writeOffset, length));
        this.pendingBytes += skipped + length;
        this.writeOffset = start + length;
    }

    @Override
    public void flush(CommandList commandList) {
        while (!this.fencedRegions.isEmpty() && this.fencedRegions.first().fence().isCompleted()) {
            FencedRegion region = this.fencedRegions.dequeue();
            region.fence().delete();
            this.fencedBytes -= region.length();
        }
        if (this.pendingCopies.isEmpty()) {
            return;
        }
        for (CopyCommand copy : this.pendingCopies) {
            commandList.copyBufferSubData(this.mappedBuffer, copy.buffer(), copy.readOffset(), copy.writeOffset(), copy.length());
        }
        this.pendingCopies.clear();
        this.fencedRegions.enqueue(new FencedRegion(commandList.createFence(), this.pendingBytes));
        // Submits the fence, so that polling it can see it signal.
        commandList.flush();
        this.fencedBytes += this.pendingBytes;
        this.pendingBytes = 0;
    }

    @Override
    public void delete(CommandList commandList) {
        commandList.deleteBuffer(this.mappedBuffer);
        while (!this.fencedRegions.isEmpty()) {
            this.fencedRegions.dequeue().fence().delete();
        }
        this.pendingCopies.clear();
    }
}
