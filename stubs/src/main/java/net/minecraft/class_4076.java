package net.minecraft;

/**
 * Stand-in for Minecraft's chunk section position (class_4076): section coordinates, one section
 * being 16 blocks on each axis, and their packing into one long.
 */
public class class_4076 {
    private final int x;
    private final int y;
    private final int z;

    public class_4076(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int method_10263() {
        return this.x;
    }

    public int method_10264() {
        return this.y;
    }

    public int method_10260() {
        return this.z;
    }

    public long method_18694() {
        return method_18685(this.x, this.y, this.z);
    }

    /**
     * 22 bits for x and z, 20 for y.
     */
    public static long method_18685(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) z & 0x3FFFFFL) << 20 | ((long) y & 0xFFFFFL);
    }
}
