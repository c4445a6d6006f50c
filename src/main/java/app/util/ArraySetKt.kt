/*
 * These helpers serve ArraySet, which keeps parallel `hashes` and `array` arrays sorted by hash. A
 * lookup binary-searches the first `size` hashes and then scans the neighbours that share the same
 * hash.
 */
package app.util

import java.util.ConcurrentModificationException
import s.BinarySearch

internal fun allocArrays(set: ArraySet<*>, size: Int) {
    set.hashes = IntArray(size)
    set.array = arrayOfNulls<Any>(size)
}

/**
 * An out-of-range index means `size` no longer matches the arrays, so it is reported as a
 * concurrent change.
 */
internal fun findHashIndex(set: ArraySet<*>, hash: Int): Int = try {
    BinarySearch.binarySearch(set.hashes, set.size, hash)
}
catch (e: IndexOutOfBoundsException) {
    throw ConcurrentModificationException()
}

internal fun indexOfKeyWithHash(set: ArraySet<*>, key: Any?, hash: Int): Int {
    val size = set.size
    if (size == 0) {
        return -1
    }
    var index = findHashIndex(set, hash)
    if (index < 0) {
        return index
    }
    if (key == set.array[index]) {
        return index
    }
    var i = index + 1
    while (i < size && set.hashes[i] == hash) {
        if (key == set.array[i]) {
            return i
        }
        i++
    }
    index -= 1
    while (index >= 0 && set.hashes[index] == hash) {
        if (key == set.array[index]) {
            return index
        }
        index--
    }
    // For a missing key this gives the inverted index just past the equal-hash run; for example,
    // searching hash 5 in [3,5,5,7] returns -4.
    return i.inv()
}

/**
 * Null keys are looked up with hash 0.
 */
internal fun indexOfNull(set: ArraySet<*>): Int = indexOfKeyWithHash(set, null, 0)
