/*
 * Checks that the distance sorter orders 500 points from farthest to nearest, keeps ties in index
 * order, and counts exactly one radix sort batch doing it.
 */
package tribes33.sodiumbackportpatch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Comparator;
import java.util.Random;
import java.util.stream.IntStream;

import me.jellysquid.mods.sodium.client.util.sorting.VertexSorters;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class VertexSorterRadixTest {
    @Test
    void theDistanceSorterReturnsFarToNearThroughTheRadixSort() {
        // Past RadixSort's quicksort threshold, so its radix passes order the keys.
        int count = 500;
        // A fixed seed keeps the points the same on every run.
        Random random = new Random(count);
        Vector3f[] centers = new Vector3f[count];
        for (int i = 0; i < count; i++) {
            // Whole coordinates give equal distances, which must keep their order.
            centers[i] = new Vector3f(random.nextInt(9) - 4, random.nextInt(9) - 4, random.nextInt(9) - 4);
        }
        Vector3f camera = new Vector3f(0.5f, 0.5f, 0.5f);
        // The stream sort is stable, so points at equal distance keep ascending index order in the
        // expected array.
        int[] expected = IntStream.range(0, count).boxed()
                .sorted(Comparator.comparingDouble(i -> -camera.distanceSquared(centers[i]))).mapToInt(Integer::intValue).toArray();
        long batches = SodiumBackportPatch.RADIX_SORT_BATCHES.sum();

        int[] order = VertexSorters.sortByDistance(camera).sort(centers);

        assertEquals(1, SodiumBackportPatch.RADIX_SORT_BATCHES.sum() - batches);
        assertArrayEquals(expected, order);
    }
}
