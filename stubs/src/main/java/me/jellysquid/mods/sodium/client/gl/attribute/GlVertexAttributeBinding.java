package me.jellysquid.mods.sodium.client.gl.attribute;

/**
 * Stand-in for Sodium's binding of a vertex attribute to a shader attribute slot.
 */
public record GlVertexAttributeBinding(int index, GlVertexAttribute attribute) {
}
