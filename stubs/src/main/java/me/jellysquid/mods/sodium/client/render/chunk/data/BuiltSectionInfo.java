package me.jellysquid.mods.sodium.client.render.chunk.data;

/**
 * Stand-in for Sodium's summary of a built section: its render flags (bit 0 geometry, bit 1 block
 * entities, bit 2 animated sprites).
 */
public class BuiltSectionInfo {
    public static final int HAS_GEOMETRY = 1;
    public static final int HAS_BLOCK_ENTITIES = 1 << 1;
    public static final int HAS_ANIMATED_SPRITES = 1 << 2;

    public static final BuiltSectionInfo EMPTY = new BuiltSectionInfo(0);

    public final int flags;

    public BuiltSectionInfo(int flags) {
        this.flags = flags;
    }
}
