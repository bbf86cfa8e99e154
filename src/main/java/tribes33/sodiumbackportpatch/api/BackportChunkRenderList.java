package tribes33.sodiumbackportpatch.api;

import net.minecraft.class_4076;

public interface BackportChunkRenderList {
    /**
     * Takes the camera's section position and a scratch array for sorting sections before
     * rendering.
     */
    void sodiumModernBackport$prepareForRender(class_4076 cameraPos, int[] sortItems);

    void sodiumModernBackport$addFlags(int index, int flags);
}
