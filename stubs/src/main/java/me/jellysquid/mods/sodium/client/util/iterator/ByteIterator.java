package me.jellysquid.mods.sodium.client.util.iterator;

/**
 * Stand-in for Sodium's iterator over unsigned bytes.
 */
public interface ByteIterator {
    boolean hasNext();

    int nextByteAsInt();
}
