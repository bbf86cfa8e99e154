package me.jellysquid.mods.sodium.client.render.chunk.lists;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import me.jellysquid.mods.sodium.client.util.iterator.ReversibleObjectArrayIterator;

/**
 * Stand-in for Sodium's render lists of a frame, one per visible region, in visiting order.
 */
public class SortedRenderLists implements ChunkRenderListIterable {
    private static final SortedRenderLists EMPTY = new SortedRenderLists(new ObjectArrayList<>());

    private final ObjectArrayList<ChunkRenderList> lists;

    private SortedRenderLists(ObjectArrayList<ChunkRenderList> lists) {
        this.lists = lists;
    }

    @Override
    public ReversibleObjectArrayIterator<ChunkRenderList> iterator(boolean reverse) {
        return new ReversibleObjectArrayIterator<>(this.lists, reverse);
    }

    public static SortedRenderLists empty() {
        return EMPTY;
    }

    /**
     * Collects the lists of a frame in the order their regions were first seen.
     */
    public static class Builder {
        private final ObjectArrayList<ChunkRenderList> lists = new ObjectArrayList<>();

        public void add(ChunkRenderList list) {
            this.lists.add(list);
        }

        public SortedRenderLists build() {
            return new SortedRenderLists(this.lists);
        }
    }
}
