/*
 * Exposes Sodium's private list of chunk render lists through the BackportSortedRenderLists
 * interface, so code holding a SortedRenderLists can cast it and read the lists directly.
 */
package tribes33.sodiumbackportpatch.mixin;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import me.jellysquid.mods.sodium.client.render.chunk.lists.SortedRenderLists;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import tribes33.sodiumbackportpatch.api.BackportSortedRenderLists;

@Mixin(value = SortedRenderLists.class, remap = false)
public abstract class SortedRenderListsMixin implements BackportSortedRenderLists {
    @Shadow
    @Final
    private ObjectArrayList<ChunkRenderList> lists;

    @Override
    public ObjectArrayList<ChunkRenderList> sodiumModernBackport$getLists() {
        // Returns the shadowed field itself rather than a copy, so anything a caller does to the
        // list changes the render lists.
        return this.lists;
    }
}
