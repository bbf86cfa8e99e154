package net.minecraft;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

/**
 * Stand-in for Minecraft's client world (class_638): blocks by position, its height in sections
 * and its sea level. Blocks are the few kinds the example scene is built from.
 */
public class class_638 {
    public enum Block {
        AIR(false),
        STONE(true),
        WATER(false),
        GLASS(false),
        /** A glass pane across the block, in the plane z = 0.5. */
        PANE_X(false),
        /** A glass pane across the block, in the plane x = 0.5. */
        PANE_Z(false),
        /** Both panes, cutting each other. */
        CROSS(false),
        /** A pane rising diagonally from the block's north bottom edge to its south top edge. */
        DIAGONAL(false);

        public final boolean opaque;

        Block(boolean opaque) {
            this.opaque = opaque;
        }
    }

    private static final Block[] BLOCKS = Block.values();

    private final Long2ObjectOpenHashMap<byte[]> sections = new Long2ObjectOpenHashMap<>();
    private final int bottomSection;
    private final int topSection;
    private final int seaLevel;

    public class_638(int bottomSection, int topSection, int seaLevel) {
        this.bottomSection = bottomSection;
        this.topSection = topSection;
        this.seaLevel = seaLevel;
    }

    public int method_8615() {
        return this.seaLevel;
    }

    /**
     * Lowest section y of the world.
     */
    public int method_32891() {
        return this.bottomSection;
    }

    /**
     * One above the highest section y of the world.
     */
    public int method_31597() {
        return this.topSection;
    }

    public synchronized Block getBlock(int x, int y, int z) {
        byte[] section = this.sections.get(class_4076.method_18685(x >> 4, y >> 4, z >> 4));
        return section == null ? Block.AIR : BLOCKS[section[index(x, y, z)]];
    }

    public synchronized void setBlock(int x, int y, int z, Block block) {
        if ((y >> 4) < this.bottomSection || (y >> 4) >= this.topSection) {
            throw new IllegalArgumentException("Block outside the world's height: y=" + y);
        }
        this.sections.computeIfAbsent(class_4076.method_18685(x >> 4, y >> 4, z >> 4), key -> new byte[4096])[index(x, y, z)] = (byte) block.ordinal();
    }

    public synchronized boolean isSectionEmpty(int sectionX, int sectionY, int sectionZ) {
        byte[] section = this.sections.get(class_4076.method_18685(sectionX, sectionY, sectionZ));
        if (section != null) {
            for (byte block : section) {
                if (block != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }
}
