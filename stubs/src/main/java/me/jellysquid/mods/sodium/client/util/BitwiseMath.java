package me.jellysquid.mods.sodium.client.util;

/**
 * Stand-in for Sodium's branch-free comparisons, each giving 1 or 0.
 */
public final class BitwiseMath {
    private BitwiseMath() {
    }

    public static int greaterThan(int a, int b) {
        return (int) (((long) b - a) >>> 63);
    }

    public static int lessThan(int a, int b) {
        return (int) (((long) a - b) >>> 63);
    }
}
