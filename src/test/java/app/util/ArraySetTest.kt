/*
 * Tests ArraySet, a set kept in arrays ordered by hash code, covering add, contains and remove as
 * it grows, keys sharing one hash, a null element, removal through the iterator, and the error
 * raised when the arrays and the size disagree. For Int elements the hash is the value, so
 * iteration order is numeric order. Key lets a test choose hash codes freely so collisions can be
 * set up on purpose.
 */
package app.util

import java.util.ConcurrentModificationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArraySetTest {
    /** A key whose hash code is chosen, so that keys can collide. */
    private data class Key(val name: String, val hash: Int) {
        override fun hashCode() = hash
    }

    @Test
    fun addsAndFindsElementsInHashOrderThroughEachGrowth() {
        val set = ArraySet<Int>()
        // Fourteen distinct values of both signs, in no order, added one at a time.
        val values = listOf(50, -3, 7, 1000, 0, 12, -400, 9, 33, 8, 21, 64, 5, 2)
        for (v in values) assertTrue(set.add(v))
        assertFalse(set.add(7))
        assertEquals(values.size, set.size)
        // Negative values come first because the order is by hash, which for Int is the value
        // itself.
        assertEquals(values.sorted(), set.toList())
        for (v in values) assertTrue(set.contains(v))
        assertFalse(set.contains(6))
        assertFalse(set.contains(2000))
        assertTrue(set.remove(1000))
        assertFalse(set.remove(1000))
        assertFalse(set.contains(1000))
        // Compared with a plain Set: the set's equality goes by its elements, not by its type.
        assertEquals(values.toSet() - 1000, set)
    }

    @Test
    fun equalHashesAreFoundOnBothSidesOfTheSearchHitAndNullSitsUnderHashZero() {
        val set = ArraySet<Key?>()
        // Five keys under one hash: the binary search lands on the middle one.
        val colliding = (0 until 5).map { Key("k$it", 42) }
        colliding.forEach { assertTrue(set.add(it)) }
        colliding.forEach { assertTrue("$it", set.contains(it)) }
        assertFalse(set.contains(Key("other", 42)))
        // Among colliding keys, equality still decides, so an equal key is rejected.
        assertFalse(set.add(Key("k0", 42)))
        assertTrue(set.add(Key("k5", 42)))
        assertTrue(set.contains(Key("k5", 42)))
        // A new key under an existing hash goes after the keys already under it, keeping insertion
        // order within one hash.
        assertEquals(colliding + Key("k5", 42), set.toList())

        assertFalse(set.contains(null))
        assertTrue(set.add(Key("zero", 0)))
        assertTrue(set.add(null))
        assertFalse(set.add(null))
        assertTrue(set.add(Key("negative", -1)))
        assertTrue(set.contains(null))
        assertTrue(set.contains(Key("zero", 0)))
        // null is held under hash 0 and goes after Key("zero", 0), which was added first; -1 sorts
        // before both.
        assertEquals(listOf(Key("negative", -1), Key("zero", 0), null), set.toList().take(3))
        assertTrue(set.remove(null))
        assertFalse(set.contains(null))
        assertTrue(set.contains(Key("zero", 0)))
    }

    @Test
    fun iteratorRemovesOneElementPerNextWithoutSkipping() {
        val set = ArraySet<Int>()
        (1..10).forEach { set.add(it) }
        val it = set.iterator()
        // remove() before any next() has nothing to remove.
        assertThrows(IllegalStateException::class.java) { it.remove() }
        val seen = mutableListOf<Int>()
        while (it.hasNext()) {
            val v = it.next()
            seen += v
            if (v % 2 == 0) {
                it.remove()
                // A second remove() for the same next() throws as well.
                assertThrows(IllegalStateException::class.java) { it.remove() }
            }
        }
        // Every element is still visited once, so a removal never shifts the following element
        // past the iterator.
        assertEquals((1..10).toList(), seen)
        assertThrows(NoSuchElementException::class.java) { it.next() }
        assertEquals(listOf(1, 3, 5, 7, 9), set.toList())
        assertFalse(set.contains(4))
        assertTrue(set.contains(9))
        // After clear() the set is usable again.
        set.clear()
        assertTrue(set.isEmpty())
        assertTrue(set.add(3))
    }

    @Test
    fun hashesShorterThanTheSizeAreReportedAsConcurrentModification() {
        val set = ArraySet<Int>()
        (1..5).forEach { set.add(it) }
        // Arrays swapped under the set, as a writer on another thread would leave them.
        allocArrays(set, 2)
        // With size 5 but only 2 hashes, a lookup would read past the array; it is reported as
        // ConcurrentModificationException instead, for both reads and writes.
        assertThrows(ConcurrentModificationException::class.java) { set.contains(4) }
        assertThrows(ConcurrentModificationException::class.java) { set.add(6) }
    }
}
