/*
 * Exposes SortedRenderLists' constructor as a static factory that takes a list of sorted region
 * render lists. The Mixin invoker supplies the body at runtime.
 */
package tribes33.sodiumbackportpatch.mixin;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import me.jellysquid.mods.sodium.client.render.chunk.lists.SortedRenderLists;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = SortedRenderLists.class, remap = false)
public interface SortedRenderListsInvoker {
    @Invoker("<init>")
    static SortedRenderLists sodiumModernBackport$create(ObjectArrayList<ChunkRenderList> sortedRegions) {
        // Mixin replaces this body. It runs only if the invoker was not applied.
        throw new AssertionError();
    }
}
