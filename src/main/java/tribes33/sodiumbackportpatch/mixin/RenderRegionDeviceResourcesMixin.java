/*
 * Extends a region's device resources with an optional index buffer arena and one indexed
 * tessellation, both owned by the resources object. The arena is created only when the constructor
 * finishes with modern translucency enabled, so the arena getter may return null. Callers replace
 * or drop the tessellation through the setter and delete method, each of which frees the old one
 * first. When the resources are deleted, the tessellation and then the arena are freed before the
 * original delete runs.
 */
package tribes33.sodiumbackportpatch.mixin;

import me.jellysquid.mods.sodium.client.gl.arena.GlBufferArena;
import me.jellysquid.mods.sodium.client.gl.arena.staging.StagingBuffer;
import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.gl.tessellation.GlTessellation;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tribes33.sodiumbackportpatch.SodiumBackportPatch;
import tribes33.sodiumbackportpatch.api.BackportIndexedRegionResources;

@Mixin(value = RenderRegion.DeviceResources.class, remap = false)
public abstract class RenderRegionDeviceResourcesMixin implements BackportIndexedRegionResources {
    /**
     * Stays null when modern translucency was off at construction or when creating the arena
     * failed.
     */
    @Unique
    private GlBufferArena sodiumModernBackport$indexArena;
    /**
     * Owned here: replacing or deleting it through the methods below frees the previous GL
     * tessellation.
     */
    @Unique
    private GlTessellation sodiumModernBackport$indexedTessellation;

    @Inject(method = "<init>", at = @At("TAIL"), remap = false)
    private void sodiumModernBackport$createIndexArena(CommandList commandList, StagingBuffer stagingBuffer,
            CallbackInfo ci) {
        // Checked once per resources object, so turning the feature on later adds no arena to
        // resources that already exist.
        if (SodiumBackportPatch.isModernTranslucencyEnabled()) {
            int estimatedIndices = 290304;
            try {
                this.sodiumModernBackport$indexArena = new GlBufferArena(commandList, estimatedIndices, 4,
                        stagingBuffer);
            } catch (Throwable t) {
                // Cleared so the getter reports no arena after a failed creation.
                this.sodiumModernBackport$indexArena = null;
                SodiumBackportPatch.rethrowIfFatal(t);
                // Reached only when rethrowIfFatal returns; the feature is then switched off and
                // tagged "index-arena-create".
                SodiumBackportPatch.disableModernTranslucency("index-arena-create", t);
            }
        }
    }

    @Override
    public GlBufferArena sodiumModernBackport$getIndexArena() {
        return this.sodiumModernBackport$indexArena;
    }

    @Override
    public GlTessellation sodiumModernBackport$getIndexedTessellation() {
        return this.sodiumModernBackport$indexedTessellation;
    }

    @Override
    public void sodiumModernBackport$setIndexedTessellation(CommandList commandList, GlTessellation tessellation) {
        // The old tessellation is freed before the field is overwritten, so each replacement
        // releases the one it supersedes.
        if (this.sodiumModernBackport$indexedTessellation != null) {
            this.sodiumModernBackport$indexedTessellation.delete(commandList);
        }
        this.sodiumModernBackport$indexedTessellation = tessellation;
    }

    @Override
    public void sodiumModernBackport$deleteIndexedTessellation(CommandList commandList) {
        if (this.sodiumModernBackport$indexedTessellation != null) {
            this.sodiumModernBackport$indexedTessellation.delete(commandList);
            // Nulling the field makes a repeated call a no-op.
            this.sodiumModernBackport$indexedTessellation = null;
        }
    }

    /**
     * Runs at HEAD, before the original delete; both fields end up null, so a second delete frees
     * nothing twice.
     */
    @Inject(method = "delete", at = @At("HEAD"), remap = false)
    private void sodiumModernBackport$deleteIndexResources(CommandList commandList, CallbackInfo ci) {
        this.sodiumModernBackport$deleteIndexedTessellation(commandList);
        if (this.sodiumModernBackport$indexArena != null) {
            this.sodiumModernBackport$indexArena.delete(commandList);
            this.sodiumModernBackport$indexArena = null;
        }
    }
}
