package me.jellysquid.mods.sodium.client.util.iterator;

/**
 * Stand-in for Sodium's iterator over the first count bytes of an array, forward or backward.
 */
public class ByteArrayIterator implements ByteIterator {
    private final byte[] elements;
    private final int count;
    private final boolean reverse;
    private int index;

    public ByteArrayIterator(byte[] elements, int count, boolean reverse) {
        this.elements = elements;
        this.count = count;
        this.reverse = reverse;
    }

    @Override
    public boolean hasNext() {
        return this.index < this.count;
    }

    @Override
    public int nextByteAsInt() {
        int position = this.reverse ? this.count - 1 - this.index : this.index;
        this.index++;
        return this.elements[position] & 0xFF;
    }
}
