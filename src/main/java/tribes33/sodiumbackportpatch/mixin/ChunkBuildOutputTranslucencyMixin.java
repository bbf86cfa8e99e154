/*
 * Adds translucency fields to each chunk build output: the section's sort data, an optional index
 * buffer built before upload, and a flag saying the index data already uploaded for the section is
 * reused. The meshing task mixin fills these through the accessor methods. The injected delete
 * hook frees the stored buffer, so once a buffer is set the output owns it.
 */
package tribes33.sodiumbackportpatch.mixin;

import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import me.jellysquid.mods.sodium.client.util.NativeBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tribes33.sodiumbackportpatch.api.BackportTranslucentOutput;
import tribes33.sodiumbackportpatch.translucency.TranslucentSectionData;

@Mixin(value = ChunkBuildOutput.class, remap = false)
public abstract class ChunkBuildOutputTranslucencyMixin implements BackportTranslucentOutput {
    @Unique private TranslucentSectionData sodiumModernBackport$translucentData;
    /**
     * Native memory outside the garbage collector; the setter replaces the reference without
     * freeing a prior buffer, so callers must free or hand over buffers themselves.
     */
    @Unique private NativeBuffer sodiumModernBackport$initialIndexBuffer;
    @Unique private boolean sodiumModernBackport$reuseUploadedIndexData;

    @Override public TranslucentSectionData sodiumModernBackport$getTranslucentData() { return this.sodiumModernBackport$translucentData; }
    @Override public void sodiumModernBackport$setTranslucentData(TranslucentSectionData data) { this.sodiumModernBackport$translucentData = data; }
    @Override public NativeBuffer sodiumModernBackport$getInitialIndexBuffer() { return this.sodiumModernBackport$initialIndexBuffer; }
    @Override public void sodiumModernBackport$setInitialIndexBuffer(NativeBuffer buffer) { this.sodiumModernBackport$initialIndexBuffer = buffer; }
    @Override public boolean sodiumModernBackport$isReusingUploadedIndexData() { return this.sodiumModernBackport$reuseUploadedIndexData; }
    @Override public void sodiumModernBackport$setReusingUploadedIndexData(boolean reuse) { this.sodiumModernBackport$reuseUploadedIndexData = reuse; }

    @Inject(method = "delete", at = @At("HEAD"), remap = false)
    private void sodiumModernBackport$deleteInitialIndexBuffer(CallbackInfo ci) {
        NativeBuffer buffer = this.sodiumModernBackport$initialIndexBuffer;
        // Clearing the field after free keeps a repeated delete call from freeing the same buffer
        // twice.
        if (buffer != null) { buffer.free(); this.sodiumModernBackport$initialIndexBuffer = null; }
    }
}
