/*
 * Exposes the implementer's ChunkRenderList entries through one getter that returns a fastutil
 * ObjectArrayList.
 */
package tribes33.sodiumbackportpatch.api;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderList;

public interface BackportSortedRenderLists {
    ObjectArrayList<ChunkRenderList> sodiumModernBackport$getLists();
}
