package app.sparse;

/**
 * Array helpers for IntSparseMap: shared empty arrays, capacity rounding and a binary search over
 * the used part of a sorted key array.
 */
final class ArrayUtils {

    static final int[] EMPTY_INTS = new int[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    private ArrayUtils() {
    }

    /**
     * Rounds a wanted element count up so that the array's bytes come close to a power of two,
     * which leaves room to grow without a new allocation for each insertion.
     */
    static int idealCapacity(int need) {
        int bytes = need * 4;
        for (int i = 4; i < 32; i++) {
            if (bytes <= (1 << i) - 12) {
                return ((1 << i) - 12) / 4;
            }
        }
        return need;
    }

    /**
     * Searches keys[0..size) for value. Returns its index, or the bitwise complement of the index
     * at which it would be inserted.
     */
    static int binarySearch(int[] keys, int size, int value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int midVal = keys[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }
}
