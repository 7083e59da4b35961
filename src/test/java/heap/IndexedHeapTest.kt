/*
 * Tests IndexedHeap, a binary heap that keeps the smallest entry in slot 0 and makes each entry
 * track its slot in index and its owning heap through setHeap. heapOf inserts values one by one,
 * and drain removes slot 0 once for each entry counted by sizeUpdater. The tests check ascending
 * drain output, the sift up or down after removing from the middle, index tracking through growth,
 * and that a removed entry is left without a heap.
 */
package heap

import heapapi.HeapEntry
import heapapi.HeapHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class IndexedHeapTest {
    class Entry(val value: Int) : HeapEntry {
        /**
         * -1 marks an entry in no heap, the state removeAt leaves, as the last test checks.
         */
        override var index = -1
        var owner: HeapHolder? = null
        override fun setHeap(heap: HeapHolder?) { owner = heap }
        override fun compareTo(other: HeapEntry) = value.compareTo((other as Entry).value)
    }

    private fun heapOf(vararg values: Int) = IndexedHeap().apply { values.forEach { insert(Entry(it)) } }

    /**
     * drain reads the size through IndexedHeap.sizeUpdater and removes that many entries, each
     * from slot 0, so values come out smallest first.
     */
    private fun drain(heap: IndexedHeap) = List(IndexedHeap.sizeUpdater.get(heap)) { (heap.removeAt(0) as Entry).value }

    /** Each entry's index is its slot, and no entry is smaller than its parent. */
    private fun assertSlots(heap: IndexedHeap) = heap.items!!.forEachIndexed { slot, e ->
        if (e != null) {
            assertEquals(slot, e.index)
            // A slot's parent sits at (slot - 1) / 2; slot 4's parent is slot 1, and slot 0 has
            // none.
            assertTrue(slot == 0 || heap.items!![(slot - 1) / 2]!! <= e)
        }
    }

    @Test
    fun insertsComeOutInOrder() {
        assertEquals(listOf(1, 2, 3, 5, 7, 8, 9), drain(heapOf(5, 3, 8, 1, 9, 2, 7)))
    }

    @Test
    fun removeAtInTheMiddleRestoresOrder() {
        // Slots hold [1, 10, 2, 11, 12, 3, 4].
        val up = heapOf(1, 10, 2, 11, 12, 3, 4)
        // The last entry (4) fills slot 4 under 10 and must move up.
        assertEquals(12, (up.removeAt(4) as Entry).value)
        assertSlots(up)
        assertEquals(listOf(1, 2, 3, 4, 10, 11), drain(up))
        val down = heapOf(1, 10, 2, 11, 12, 3, 4)
        // The last entry (4) fills slot 2 above 3 and must move down.
        assertEquals(2, (down.removeAt(2) as Entry).value)
        assertSlots(down)
        assertEquals(listOf(1, 3, 4, 10, 11, 12), drain(down))
    }

    @Test
    fun indexFollowsSlotThroughSwapsAndGrowth() {
        val heap = heapOf(6, 5, 4, 3, 2, 1)
        // Six entries sit in an 8-slot array; assertSlots skips the null slots past the last
        // entry.
        assertEquals(8, heap.items!!.size)
        assertSlots(heap)
    }

    @Test
    fun removedEntryHasNoHeapAndIndexMinusOne() {
        val heap = heapOf(3, 1, 2)
        val entry = heap.items!![1] as Entry
        assertSame(heap, entry.owner)
        // removeAt returns the removed entry itself, which the heap has set back to no heap and
        // index -1.
        assertSame(entry, heap.removeAt(1))
        assertNull(entry.owner)
        assertEquals(-1, entry.index)
    }
}
