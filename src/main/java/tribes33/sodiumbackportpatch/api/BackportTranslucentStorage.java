/*
 * Tracks index buffer segments keyed by section index, each with an element count, next to one
 * shared index allocation sized in quads. A section can be marked as using the shared index with a
 * quad count instead of its own segment.
 */
package tribes33.sodiumbackportpatch.api;

import me.jellysquid.mods.sodium.client.gl.arena.GlBufferSegment;

public interface BackportTranslucentStorage {
  GlBufferSegment sodiumModernBackport$getIndexAllocation(int sectionIndex);

  /**
   * The segment and its index element count are stored together in one call for the given section.
   */
  void sodiumModernBackport$setIndexAllocation(int sectionIndex, GlBufferSegment segment, int indexElementCount);

  void sodiumModernBackport$removeIndexAllocation(int sectionIndex);

  int sodiumModernBackport$getIndexElementCount(int sectionIndex);

  boolean sodiumModernBackport$isUsingSharedIndex(int sectionIndex);

  void sodiumModernBackport$setSharedIndexUsage(int sectionIndex, int quadCount);

  int sodiumModernBackport$getSharedIndexUsage(int sectionIndex);

  boolean sodiumModernBackport$needsSharedIndexUpdate();

  int sodiumModernBackport$getRequiredSharedQuadCapacity();

  int sodiumModernBackport$getSharedQuadCapacity();

  GlBufferSegment sodiumModernBackport$getSharedIndexAllocation();

  void sodiumModernBackport$setSharedIndexAllocation(GlBufferSegment allocation, int quadCapacity);

  void sodiumModernBackport$clearSharedIndexAllocation();

  /**
   * Checks the shared allocation when the section is marked shared, and otherwise its own segment,
   * treating null as no data. For example, a shared section returns false when there is no shared
   * allocation, even if it still has its own segment.
   */
  default boolean sodiumModernBackport$hasAnyIndexData(int sectionIndex) {
    return this.sodiumModernBackport$isUsingSharedIndex(sectionIndex)
        ? this.sodiumModernBackport$getSharedIndexAllocation() != null
        : this.sodiumModernBackport$getIndexAllocation(sectionIndex) != null;
  }
}
