package me.jellysquid.mods.sodium.client.gl.attribute;

/**
 * Stand-in for Sodium's vertex attribute: its GL component type, count and place in a vertex.
 */
public record GlVertexAttribute(int format, int count, boolean normalized, int pointer, int stride, boolean intType) {
}
