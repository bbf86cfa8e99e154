/*
 * Gives each Sodium RenderSection a volatile slot for translucent sort data, read and written
 * through BackportTranslucentSection. On delete, it tells TranslucencyManager to forget the
 * section.
 */
package tribes33.sodiumbackportpatch.mixin;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tribes33.sodiumbackportpatch.api.BackportTranslucentSection;
import tribes33.sodiumbackportpatch.translucency.TranslucencyManager;
import tribes33.sodiumbackportpatch.translucency.TranslucentSectionData;

@Mixin(value = RenderSection.class, remap = false)
public abstract class RenderSectionTranslucencyMixin implements BackportTranslucentSection {
    /**
     * Volatile, so a value set on one thread is seen by readers on other threads without locking.
     */
    @Unique
    private volatile TranslucentSectionData sodiumModernBackport$translucentData;

    @Override
    public TranslucentSectionData sodiumModernBackport$getTranslucentData() {
        return this.sodiumModernBackport$translucentData;
    }

    @Override
    public void sodiumModernBackport$setTranslucentData(TranslucentSectionData data) {
        this.sodiumModernBackport$translucentData = data;
    }

    @Inject(
            method = "delete",
            at = @At("HEAD"),
            remap = false
    )
    private void sodiumModernBackport$forgetPendingSort(CallbackInfo ci) {
        // Runs at the head of delete, before the stock teardown.
        TranslucencyManager.forgetSection((RenderSection)(Object)this);
    }
}
