/*
 * Lets callers attach two per-batch flags to MultiDrawBatch through BackportBatchState. The clear
 * hook resets them, and only the setters change them otherwise.
 */
package tribes33.sodiumbackportpatch.mixin;

import me.jellysquid.mods.sodium.client.gl.device.MultiDrawBatch;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tribes33.sodiumbackportpatch.api.BackportBatchState;

/**
 * Tracks two booleans on the batch itself: whether it has been filled and
 * whether it holds indexed translucency. Both are reset when the batch is cleared.
 */
@Mixin(value = MultiDrawBatch.class, remap = false)
public class MultiDrawBatchMixin implements BackportBatchState {

    @Unique private boolean sodiumModernBackport$filled;
    @Unique private boolean sodiumModernBackport$indexedTranslucency;

    /**
     * The hook runs at the head of clear, so both flags are already false when Sodium's own clear
     * logic runs.
     */
    @Inject(method = "clear", at = @At("HEAD"), remap = false)
    private void sodiumModernBackport$onClear(CallbackInfo ci) {
        sodiumModernBackport$filled = false;
        sodiumModernBackport$indexedTranslucency = false;
    }

    /**
     * These are plain field accessors with no synchronization or validation, so a flag reads as
     * whatever was last set until the next clear.
     */
    @Override public boolean sodiumModernBackport$isFilled() { return sodiumModernBackport$filled; }
    @Override public void sodiumModernBackport$setFilled(boolean b) { sodiumModernBackport$filled = b; }
    @Override public boolean sodiumModernBackport$isIndexedTranslucency() { return sodiumModernBackport$indexedTranslucency; }
    @Override public void sodiumModernBackport$setIndexedTranslucency(boolean b) { sodiumModernBackport$indexedTranslucency = b; }
}
