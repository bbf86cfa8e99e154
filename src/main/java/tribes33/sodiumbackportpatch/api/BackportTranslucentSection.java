/*
 * Holds one TranslucentSectionData value through a getter and setter, with the same accessor names
 * as BackportTranslucentOutput.
 */
package tribes33.sodiumbackportpatch.api;

import tribes33.sodiumbackportpatch.translucency.TranslucentSectionData;

public interface BackportTranslucentSection {
    TranslucentSectionData sodiumModernBackport$getTranslucentData();

    void sodiumModernBackport$setTranslucentData(TranslucentSectionData translucentData);
}
