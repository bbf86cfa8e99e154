/*
 * Checks RadixSort.sortIndirect, which reorders a permutation of indices so that the keys they
 * point at ascend. Its result is compared with a stable library sort. A further check confirms
 * that the optional length limits the sort to a prefix of the permutation, and that a length
 * outside it is refused.
 */
package tribes33.sodiumbackportpatch.sorting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;
import java.util.stream.IntStream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class RadixSortTest {
    /**
     * At and past the quicksort threshold of 80, with negative keys and many ties: the
     * result must be the stable ascending order of the keys.
     */
    @ParameterizedTest
    @ValueSource(ints = {80, 81})
    void sortsIndicesStablyByAscendingSignedKey(int length) {
        Random random = new Random(length);
        int[] keys = new int[length];
        for (int i = 0; i < length; i++) {
            // Keys fall in -20..19, so both signs and many ties appear. Half of them are also
            // shifted by Integer.MIN_VALUE / 2, so a key can be as low as -20 - 1073741824 =
            // -1073741844.
            keys[i] = random.nextInt(40) - 20 + (random.nextBoolean() ? Integer.MIN_VALUE / 2 : 0);
        }
        int[] perm = IntStream.range(0, length).toArray();
        // Stream.sorted is stable on an ordered stream, so tied keys keep ascending index order,
        // which is the order a stable sort must reproduce.
        int[] expected = IntStream.range(0, length).boxed()
                .sorted(Comparator.comparingInt(i -> keys[i])).mapToInt(Integer::intValue).toArray();

        RadixSort.sortIndirect(perm, keys, true);

        assertArrayEquals(expected, perm);
    }

    @ParameterizedTest
    @ValueSource(ints = {-1, 6})
    void rejectsALengthOutsideThePermutation(int length) {
        // For a five-entry permutation the valid lengths are 0 to 5, so -1 and 6 both lie outside.
        assertThrows(IllegalArgumentException.class, () -> RadixSort.sortIndirect(new int[5], new int[5], length, true));
    }

    @ParameterizedTest
    @ValueSource(ints = {50, 500})
    void sortsOnlyThePrefixOfTheGivenLength(int length) {
        // The lengths 50 and 500 lie on either side of the threshold of 80, and ten extra entries
        // follow the prefix in each case.
        int[] keys = new Random(7).ints(length + 10, -1000, 1000).toArray();
        int[] perm = IntStream.range(0, length + 10).toArray();
        // Snapshots the ten entries past the prefix, which must come back unchanged.
        int[] tail = Arrays.copyOfRange(perm, length, length + 10);

        RadixSort.sortIndirect(perm, keys, length, true);

        // Only ascending keys are checked across the prefix; the order of ties is not checked
        // here.
        for (int i = 1; i < length; i++) {
            if (keys[perm[i - 1]] > keys[perm[i]]) {
                throw new AssertionError("Out of order at " + i);
            }
        }
        assertArrayEquals(tail, Arrays.copyOfRange(perm, length, length + 10));
    }
}
