package me.jellysquid.mods.sodium.client.gl.tessellation;

import me.jellysquid.mods.sodium.client.gl.attribute.GlVertexAttributeBinding;
import me.jellysquid.mods.sodium.client.gl.buffer.GlBuffer;

/**
 * Stand-in for Sodium's buffer binding of a tessellation: the vertex buffer with its attributes,
 * or the element buffer.
 */
public record TessellationBinding(GlBuffer buffer, GlVertexAttributeBinding[] attributeBindings, boolean elements) {
    public static TessellationBinding forVertexBuffer(GlBuffer buffer, GlVertexAttributeBinding[] attributes) {
        return new TessellationBinding(buffer, attributes, false);
    }

    public static TessellationBinding forElementBuffer(GlBuffer buffer) {
        return new TessellationBinding(buffer, new GlVertexAttributeBinding[0], true);
    }
}
