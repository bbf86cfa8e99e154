/*
 * Declares two boolean flags, filled and indexed translucency, each with its own getter and
 * setter.
 */
package tribes33.sodiumbackportpatch.api;

public interface BackportBatchState {
    boolean sodiumModernBackport$isFilled();

    void sodiumModernBackport$setFilled(boolean filled);

    boolean sodiumModernBackport$isIndexedTranslucency();

    void sodiumModernBackport$setIndexedTranslucency(boolean indexedTranslucency);
}
