package tribes33.sodiumbackportpatch.api;

/**
 * Hooks for starting an update cycle and asking whether the graph is finalized.
 */
public interface BackportPresentationState {
  /** Start a new chunk update cycle. */
  void sodiumModernBackport$beginChunkUpdateCycle();

  /** Whether the current graph is finalized. */
  boolean sodiumModernBackport$isGraphFinalized();
}
