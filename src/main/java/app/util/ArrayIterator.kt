package app.util

import java.util.NoSuchElementException

/**
 * A simple iterator for accessing elements of a container. This requires the size of the collection
 * to construct the iterator as well as function implementations to access and remove an element at
 * a specific index.
 */
internal abstract class ArrayIterator(private var size: Int) : MutableIterator<Any?> {
    private var cursor = 0
    private var canRemove = false

    override fun hasNext() = cursor < size

    override fun next(): Any? {
        if (!hasNext()) {
            throw NoSuchElementException()
        }
        val item = elementAt(cursor)
        cursor += 1
        canRemove = true
        return item
    }

    override fun remove() {
        // Only one remove is allowed per next() call.
        if(!canRemove) {
            throw IllegalStateException("Call next() before removing an element.")
        }

        // Steps back so the element that shifts into the removed slot is returned next.
        cursor -= 1

        removeAt(cursor)

        // Keeps the bound in step with the shrunken container.
        size -= 1
        canRemove = false
    }

    /**
     * Returns the value at [index].
     */
    protected abstract fun elementAt(index: Int): Any?

    /**
     * Removes the value at [index].
     */
    protected abstract fun removeAt(index: Int)
}
