package me.jellysquid.mods.sodium.client.world.cloned;

import net.minecraft.class_638;
import net.minecraft.class_638.Block;

/**
 * Stand-in for Sodium's copy of a section's blocks, taken on the render thread so a builder
 * thread can mesh it while the world changes. It also holds the one-block border of the
 * neighbouring sections, which decides what faces are hidden.
 */
public class ClonedChunkSection {
    private static final int SIZE = 18;

    private final Block[] blocks = new Block[SIZE * SIZE * SIZE];
    private final boolean empty;

    ClonedChunkSection(class_638 world, int sectionX, int sectionY, int sectionZ) {
        this.empty = world.isSectionEmpty(sectionX, sectionY, sectionZ);
        for (int y = -1; y <= 16; y++) {
            for (int z = -1; z <= 16; z++) {
                for (int x = -1; x <= 16; x++) {
                    this.blocks[index(x, y, z)] = world.getBlock((sectionX << 4) + x, (sectionY << 4) + y, (sectionZ << 4) + z);
                }
            }
        }
    }

    public boolean isEmpty() {
        return this.empty;
    }

    /**
     * Coordinates from -1 to 16, relative to the section's origin.
     */
    public Block getBlock(int x, int y, int z) {
        return this.blocks[index(x, y, z)];
    }

    private static int index(int x, int y, int z) {
        return ((y + 1) * SIZE + (z + 1)) * SIZE + (x + 1);
    }
}
