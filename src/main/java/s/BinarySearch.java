/*
 * Searches only indices 0 to size - 1, so slots past size in the array are never read.
 */
package s;

/**
 * Binary search over the first size entries of a sorted int array.
 */
public final class BinarySearch {
    private BinarySearch() {
    }

    /**
     * The index of value, or the inverse (~) of the index where it would be inserted. For example,
     * searching 5 in {1, 3, 7} gives ~2. A size beyond the array's length throws
     * ArrayIndexOutOfBoundsException once the search reaches past the end.
     */
    public static int binarySearch(int[] array, int size, int value) {
        int lo = 0;
        int hi = size - 1;

        while (lo <= hi) {
            // The unsigned shift halves the sum correctly even when lo + hi overflows int.
            int mid = (lo + hi) >>> 1;
            int midVal = array[mid];

            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        // A size of 0 skips the loop and returns ~0, which is -1.
        return ~lo;
    }
}
