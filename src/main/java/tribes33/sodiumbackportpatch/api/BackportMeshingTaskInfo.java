/*
 * Exposes one getter that returns the RenderSection tied to the implementer.
 */
package tribes33.sodiumbackportpatch.api;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;

public interface BackportMeshingTaskInfo {
    RenderSection sodiumModernBackport$getRenderSection();
}
