package me.jellysquid.mods.sodium.client.gl.util;

/**
 * Stand-in for Sodium's range of vertices inside a mesh.
 */
public record VertexRange(int vertexStart, int vertexCount) {
}
