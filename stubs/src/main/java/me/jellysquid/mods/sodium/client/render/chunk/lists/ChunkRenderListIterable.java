package me.jellysquid.mods.sodium.client.render.chunk.lists;

import me.jellysquid.mods.sodium.client.util.iterator.ReversibleObjectArrayIterator;

/**
 * Stand-in for Sodium's source of region render lists for a pass.
 */
public interface ChunkRenderListIterable {
    ReversibleObjectArrayIterator<ChunkRenderList> iterator(boolean reverse);
}
