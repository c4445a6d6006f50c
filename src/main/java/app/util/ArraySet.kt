/*
 * Implements a mutable set on two parallel arrays: hashes kept in ascending order, and each
 * element at the index of its hash. Lookups go to indexOfNull and indexOfKeyWithHash. add and
 * removeAt keep both arrays in step, with _size counting the used prefix. The iterator reads array
 * by index and removes through removeAt, so iteration and removal work on the same storage.
 */
package app.util

/**
 * A set backed by two parallel arrays: the elements' hash codes kept sorted, and the elements in
 * the same order. Lookups binary-search the hashes (see ArraySetKt), so it suits small sets where
 * a HashSet's entries would cost more memory. Only the first size slots are in use.
 */
class ArraySet<E> : AbstractMutableSet<E>() {

    internal var hashes: IntArray = IntArray(0)
    internal var array: Array<Any?> = arrayOfNulls(0)

    private var _size = 0

    override val size: Int
        get() = _size

    /**
     * null has no hashCode, so it gets its own lookup; both helpers return a negative value when
     * the key is absent.
     */
    private fun indexOf(key: Any?): Int =
        if (key == null) indexOfNull(this) else indexOfKeyWithHash(this, key, key.hashCode())

    override fun contains(element: E): Boolean = indexOf(element) >= 0

    /**
     * Inserts at the place that keeps the hashes sorted. Full arrays grow to 4, then 8, then by
     * half their size.
     */
    override fun add(element: E): Boolean {
        // A null element is stored with hash 0.
        val hash = element?.hashCode() ?: 0
        var index = indexOf(element)
        if (index >= 0) {
            return false
        }
        // A miss comes back as the bitwise inverse of the insertion point, and inv recovers that
        // point; for example, -3 gives 2.
        index = index.inv()
        val oldSize = _size
        if (oldSize >= hashes.size) {
            val newSize = when {
                // Growth runs from 0 to 4 slots, then to 8, then from 8 to 12 and from 12 to 18.
                oldSize >= 8 -> oldSize + (oldSize shr 1)
                oldSize >= 4 -> 8
                else -> 4
            }
            val oldHashes = hashes
            val oldArray = array
            allocArrays(this, newSize)
            oldHashes.copyInto(hashes, 0, 0, oldSize)
            oldArray.copyInto(array, 0, 0, oldSize)
        }
        if (index < oldSize) {
            // Entries from index upward shift one slot right to open a gap, which keeps hashes
            // sorted.
            hashes.copyInto(hashes, index + 1, index, oldSize)
            array.copyInto(array, index + 1, index, oldSize)
        }
        hashes[index] = hash
        array[index] = element
        _size = oldSize + 1
        return true
    }

    override fun remove(element: E): Boolean {
        val index = indexOf(element)
        if (index < 0) {
            return false
        }
        removeAt(index)
        return true
    }

    /**
     * Shifts the later entries down one slot; the arrays keep their length.
     */
    private fun removeAt(index: Int) {
        val newSize = _size - 1
        hashes.copyInto(hashes, index, index + 1, _size)
        array.copyInto(array, index, index + 1, _size)
        // Clears the vacated last slot so that array no longer refers to the removed element.
        array[newSize] = null
        _size = newSize
    }

    @Suppress("UNCHECKED_CAST")
    override fun iterator(): MutableIterator<E> = object : ArrayIterator(_size) {
        override fun elementAt(index: Int): Any? = array[index]

        override fun removeAt(index: Int) {
            this@ArraySet.removeAt(index)
        }
    } as MutableIterator<E>
}
