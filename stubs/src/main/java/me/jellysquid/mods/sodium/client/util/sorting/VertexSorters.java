package me.jellysquid.mods.sodium.client.util.sorting;

import it.unimi.dsi.fastutil.ints.IntArrays;

import org.joml.Vector3f;

/**
 * Stand-in for Sodium's sorters of immediate-mode translucent primitives: given each primitive's
 * center, the order to draw them in, the largest key first.
 */
public final class VertexSorters {
    private VertexSorters() {
    }

    public static AbstractVertexSorter sortByDistance(Vector3f origin) {
        return new SortByDistance(origin);
    }

    public abstract static class AbstractVertexSorter {
        public int[] sort(Vector3f[] positions) {
            float[] keys = new float[positions.length];
            int[] order = new int[positions.length];
            for (int i = 0; i < positions.length; i++) {
                keys[i] = this.getKey(positions[i]);
                order[i] = i;
            }
            IntArrays.mergeSort(order, (a, b) -> Float.compare(keys[b], keys[a]));
            return order;
        }

        protected abstract float getKey(Vector3f position);
    }

    private static final class SortByDistance extends AbstractVertexSorter {
        private final Vector3f origin;

        private SortByDistance(Vector3f origin) {
            this.origin = new Vector3f(origin);
        }

        @Override
        protected float getKey(Vector3f position) {
            return this.origin.distanceSquared(position);
        }
    }
}
