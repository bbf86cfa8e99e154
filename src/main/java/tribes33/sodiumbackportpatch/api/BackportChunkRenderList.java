package tribes33.sodiumbackportpatch.api;

import net.minecraft.class_4076;

public interface BackportChunkRenderList {
    /**
     * Takes a class_4076 origin and an array of visibility bucket indices before rendering.
     */
    void sodiumModernBackport$prepareForRender(class_4076 origin, int[] visibilityBucketIndices);

    void sodiumModernBackport$addFlags(int outgoingFlags, int visibilityBucketIndex);
}
