package me.jellysquid.mods.sodium.client.util.iterator;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

/**
 * Stand-in for Sodium's list iterator that walks forward or backward.
 */
public class ReversibleObjectArrayIterator<T> {
    private final ObjectArrayList<T> list;
    private final boolean reverse;
    private int index;

    public ReversibleObjectArrayIterator(ObjectArrayList<T> list, boolean reverse) {
        this.list = list;
        this.reverse = reverse;
    }

    public boolean hasNext() {
        return this.index < this.list.size();
    }

    public T next() {
        int position = this.reverse ? this.list.size() - 1 - this.index : this.index;
        this.index++;
        return this.list.get(position);
    }
}
