package app.collections;

/**
 * Array helpers of LongSparseArray: shared empty arrays, the allocation size for a capacity, and a
 * binary search over the used part of a sorted key array (the same work as androidx.collection's
 * package-private ContainerHelpers).
 */
final class ArrayHelpers {
    static final long[] EMPTY_LONGS = new long[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    private ArrayHelpers() {
    }

    /**
     * The number of longs to allocate for at least need entries: the byte size is rounded up to a
     * power of two, less the 12 bytes of array header.
     */
    static int idealLongArraySize(int need) {
        // Example: need 5 gives 40 bytes. The first 2^i - 12 that is at least 40 is 64 - 12 = 52,
        // so 52 / 8 = 6 longs.
        int bytes = need * 8;
        for (int i = 4; i < 32; i++) {
            if (bytes <= (1 << i) - 12) {
                bytes = (1 << i) - 12;
                break;
            }
        }
        // When no power of two up to 2^31 fits, bytes is left as need * 8 and need is returned.
        return bytes / 8;
    }

    /**
     * The index of value among the first size keys, or the bitwise complement of the index at
     * which it would be inserted.
     */
    static int binarySearch(long[] array, int size, long value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            // The unsigned shift keeps mid non-negative even if lo + hi overflows int.
            int mid = (lo + hi) >>> 1;
            long midVal = array[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        // The first size keys must be ascending. ~lo is always negative (~0 is -1), so any
        // negative result means the value is absent.
        return ~lo;
    }
}
