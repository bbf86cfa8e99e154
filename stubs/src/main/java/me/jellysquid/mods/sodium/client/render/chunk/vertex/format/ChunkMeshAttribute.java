package me.jellysquid.mods.sodium.client.render.chunk.vertex.format;

/**
 * Stand-in for Sodium's chunk vertex attributes.
 */
public enum ChunkMeshAttribute {
    POSITION, COLOR, TEXTURE, LIGHT_MATERIAL_INDEX
}
