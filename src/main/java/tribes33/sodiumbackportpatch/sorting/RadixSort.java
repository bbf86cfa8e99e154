/*
 * Sorts an index permutation by the int keys it points to. Inputs of 80 or fewer entries use
 * fastutil's indirect quicksort, stabilized on request. Larger inputs use a four-pass
 * least-significant-digit radix sort on 8-bit digits, which keeps equal keys in their input order
 * whatever the flag says. Each thread keeps its own digit histograms and ping-pong buffer, and
 * ensure must run before each sort to zero them. An OutOfMemoryError during the radix path drops
 * back to the quicksort.
 */
package tribes33.sodiumbackportpatch.sorting;

import it.unimi.dsi.fastutil.ints.IntArrays;

import java.util.Arrays;

import tribes33.sodiumbackportpatch.SodiumBackportPatch;

public final class RadixSort {
    private static final int THRESHOLD = 80;
    private static final int DIGIT_BITS = 8;
    private static final int BUCKET_COUNT = 1 << DIGIT_BITS;
    private static final int DIGIT_COUNT = 32 / DIGIT_BITS;
    private static final int DIGIT_MASK = BUCKET_COUNT - 1;

    /**
     * Per-thread scratch keeps concurrent callers from sharing histograms or the ping-pong buffer.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private RadixSort() {
    }

    public static void sortIndirect(int[] perm, int[] keys, boolean stable) {
        sortIndirect(perm, keys, perm.length, stable);
    }

    public static void sortIndirect(int[] perm, int[] keys, int length, boolean stable) {
        // keys must have an entry for every index stored in perm[0..length).
        if (length < 0 || length > perm.length) {
            throw new IllegalArgumentException("length out of range");
        }
        if (length <= THRESHOLD) {
            fallbackSort(perm, keys, length, stable);
            return;
        }

        try {
            Scratch scratch = SCRATCH.get();
            if (scratch.ensure(length)) {
                SodiumBackportPatch.recordRadixScratchReuse();
            }
            int[][] offsets = scratch.offsets;
            int[] next = scratch.next;

            // One pass fills the histograms for all four digits at once.
            for (int i = 0; i < length; i++) {
                int key = keys[perm[i]];
                for (int digit = 0; digit < DIGIT_COUNT; digit++) {
                    offsets[digit][extractDigit(key, digit)]++;
                }
            }

            // Turns counts into exclusive start offsets, so counts 3,0,2 become offsets 0,3,3.
            for (int digit = 0; digit < DIGIT_COUNT; digit++) {
                int sum = 0;
                int[] digitOffsets = offsets[digit];
                for (int bucket = 0; bucket < BUCKET_COUNT; bucket++) {
                    int count = digitOffsets[bucket];
                    digitOffsets[bucket] = sum;
                    sum += count;
                }
            }

            int[] cur = perm;
            int[] dst = next;
            // Each pass scatters cur into dst in scan order, so entries with the same digit keep
            // their previous order. Swapping the arrays after four passes leaves cur back on perm.
            for (int digit = 0; digit < DIGIT_COUNT; digit++) {
                int[] digitOffsets = offsets[digit];
                for (int i = 0; i < length; i++) {
                    int value = cur[i];
                    int digitValue = extractDigit(keys[value], digit);
                    dst[digitOffsets[digitValue]++] = value;
                }
                int[] tmp = dst;
                dst = cur;
                cur = tmp;
            }

            // With an even number of passes this copy is skipped; it runs only if DIGIT_COUNT is
            // odd.
            if (cur != perm) {
                System.arraycopy(cur, 0, perm, 0, length);
            }
        } catch (OutOfMemoryError oom) {
            fallbackSort(perm, keys, length, stable);
        }
    }

    private static void fallbackSort(int[] perm, int[] keys, int length, boolean stable) {
        if (length <= 1) {
            return;
        }
        IntArrays.quickSortIndirect(perm, keys, 0, length);
        if (stable) {
            IntArrays.stabilize(perm, keys, 0, length);
        }
    }

    /**
     * The sign bit is flipped so that digits compared as unsigned order keys as signed ints, the
     * order the quicksort path gives.
     */
    private static int extractDigit(int key, int digit) {
        // Key -1 flips to 0x7fffffff, giving top digit 0x7f, while key 0 gives 0x80, so negatives
        // sort first.
        return ((key ^ Integer.MIN_VALUE) >>> (digit * DIGIT_BITS)) & DIGIT_MASK;
    }

    private static final class Scratch {
        final int[][] offsets = new int[DIGIT_COUNT][BUCKET_COUNT];
        int[] next = new int[0];
        boolean usedBefore;

        /**
         * Returns true only when a previous call happened and the buffer was already large enough.
         * Growth rounds up to a power of two of at least 128, so length 200 allocates 256.
         */
        boolean ensure(int length) {
            boolean reused = usedBefore && next.length >= length;
            usedBefore = true;
            if (next.length < length) {
                int size = 1 << 7;
                while (size < length) {
                    size <<= 1;
                }
                next = new int[size];
            }
            // Histograms are counted by increment, so they must be zeroed before every sort.
            for (int[] digit : offsets) {
                Arrays.fill(digit, 0);
            }
            return reused;
        }
    }
}
