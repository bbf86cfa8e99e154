package me.jellysquid.mods.sodium.client.gl.attribute;

/**
 * Stand-in for Sodium's vertex attribute: the stride of the vertex it is part of.
 */
public record GlVertexAttribute(int stride) {
}
