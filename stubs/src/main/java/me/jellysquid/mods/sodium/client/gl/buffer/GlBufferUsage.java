package me.jellysquid.mods.sodium.client.gl.buffer;

/**
 * Stand-in for Sodium's buffer usage hints.
 */
public enum GlBufferUsage {
    STREAM_COPY, STATIC_DRAW
}
