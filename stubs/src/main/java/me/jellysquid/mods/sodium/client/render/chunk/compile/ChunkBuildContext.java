package me.jellysquid.mods.sodium.client.render.chunk.compile;

/**
 * Stand-in for Sodium's per-thread build context. The stand-in's tasks carry all they read, so it
 * holds nothing.
 */
public class ChunkBuildContext {
}
