/*
 * Carries translucency output for a section: its TranslucentSectionData, an initial index buffer
 * held as a NativeBuffer, and a flag for reusing already uploaded index data.
 */
package tribes33.sodiumbackportpatch.api;

import me.jellysquid.mods.sodium.client.util.NativeBuffer;

import tribes33.sodiumbackportpatch.translucency.TranslucentSectionData;

public interface BackportTranslucentOutput {
    TranslucentSectionData sodiumModernBackport$getTranslucentData();

    void sodiumModernBackport$setTranslucentData(TranslucentSectionData translucentData);

    NativeBuffer sodiumModernBackport$getInitialIndexBuffer();

    void sodiumModernBackport$setInitialIndexBuffer(NativeBuffer initialIndexBuffer);

    /**
     * Each of the three values has its own setter, so they can be changed independently.
     */
    boolean sodiumModernBackport$isReusingUploadedIndexData();

    void sodiumModernBackport$setReusingUploadedIndexData(boolean reusingUploadedIndexData);
}
