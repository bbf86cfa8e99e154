package me.jellysquid.mods.sodium.client.gl.buffer;

/**
 * Stand-in for Sodium's buffer whose storage can be allocated again.
 */
public class GlMutableBuffer extends GlBuffer {
}
