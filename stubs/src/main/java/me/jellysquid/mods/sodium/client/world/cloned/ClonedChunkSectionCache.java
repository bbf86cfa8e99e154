package me.jellysquid.mods.sodium.client.world.cloned;

import it.unimi.dsi.fastutil.longs.Long2ReferenceOpenHashMap;

import net.minecraft.class_4076;
import net.minecraft.class_638;

/**
 * Stand-in for Sodium's cache of section copies, kept until the next frame's cleanup; the world
 * may change between frames.
 */
public class ClonedChunkSectionCache {
    private final class_638 world;
    private final Long2ReferenceOpenHashMap<ClonedChunkSection> sections = new Long2ReferenceOpenHashMap<>();

    public ClonedChunkSectionCache(class_638 world) {
        this.world = world;
    }

    public ClonedChunkSection acquire(int x, int y, int z) {
        return this.sections.computeIfAbsent(class_4076.method_18685(x, y, z), key -> new ClonedChunkSection(this.world, x, y, z));
    }

    public void cleanup() {
        this.sections.clear();
    }
}
