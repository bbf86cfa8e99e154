package me.jellysquid.mods.sodium.client.gl.arena.staging;

import java.nio.ByteBuffer;

import me.jellysquid.mods.sodium.client.gl.buffer.GlBuffer;
import me.jellysquid.mods.sodium.client.gl.device.CommandList;

/**
 * Stand-in for Sodium's staging buffer: data bound for a GPU buffer passes through it, and flush
 * issues the pending copies.
 */
public interface StagingBuffer {
    void enqueueCopy(CommandList commandList, ByteBuffer data, GlBuffer dst, long writeOffset);

    void flush(CommandList commandList);

    void delete(CommandList commandList);
}
