package me.jellysquid.mods.sodium.client.gl.tessellation;

/**
 * Stand-in for Sodium's primitive types.
 */
public enum GlPrimitiveType {
    TRIANGLES
}
