package me.jellysquid.mods.sodium.client.render.chunk;

/**
 * Stand-in for Sodium's index of a section inside its 8 x 4 x 8 region, below 256.
 */
public final class LocalSectionIndex {
    private LocalSectionIndex() {
    }

    public static int pack(int x, int y, int z) {
        return (y << 6) | (z << 3) | x;
    }

    public static int unpackX(int index) {
        return index & 7;
    }

    public static int unpackY(int index) {
        return (index >>> 6) & 3;
    }

    public static int unpackZ(int index) {
        return (index >>> 3) & 7;
    }
}
