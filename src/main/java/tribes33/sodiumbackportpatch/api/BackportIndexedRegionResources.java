/*
 * Exposes an index buffer arena and a slot for the tessellation used in indexed translucent
 * drawing, which can be read, replaced or deleted.
 */
package tribes33.sodiumbackportpatch.api;

import me.jellysquid.mods.sodium.client.gl.arena.GlBufferArena;
import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.gl.tessellation.GlTessellation;

public interface BackportIndexedRegionResources {
    GlBufferArena sodiumModernBackport$getIndexArena();

    /** Tessellation used for indexed translucent drawing. */
    GlTessellation sodiumModernBackport$getIndexedTessellation();

    /**
     * Replacing or deleting the tessellation takes a command list, while reading it through the
     * getter does not.
     */
    void sodiumModernBackport$setIndexedTessellation(CommandList commandList, GlTessellation tessellation);

    void sodiumModernBackport$deleteIndexedTessellation(CommandList commandList);
}
