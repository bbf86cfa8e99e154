/*
 * Gives Sodium's fallback staging buffer an upload size limit equal to the largest long value,
 * whatever frame duration it is given.
 */
package tribes33.sodiumbackportpatch.mixin;

import me.jellysquid.mods.sodium.client.gl.arena.staging.FallbackStagingBuffer;

import org.spongepowered.asm.mixin.Mixin;

import tribes33.sodiumbackportpatch.api.BackportStagingBudget;

@Mixin(value = FallbackStagingBuffer.class, remap = false)
public abstract class FallbackStagingBufferMixin implements BackportStagingBudget {
    @Override
    public long sodiumModernBackport$getUploadSizeLimit(final long frameDuration) {
        return Long.MAX_VALUE;
    }
}
