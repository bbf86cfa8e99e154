package me.jellysquid.mods.sodium.client.render.chunk;

import org.joml.Matrix4fc;

/**
 * Stand-in for Sodium's projection and model-view matrices of a terrain pass.
 */
public record ChunkRenderMatrices(Matrix4fc projection, Matrix4fc modelView) {
}
