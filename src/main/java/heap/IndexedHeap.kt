/*
 * Keeps HeapEntry objects in a growable array ordered by compareTo. Slots 0 until size hold
 * entries where each parent compares no greater than its children, and the slots from size upward
 * are null. insert and removeAt keep three things in step: each entry's heap reference via
 * setHeap, the size in the volatile field through sizeUpdater, and the order through siftUp and
 * swap. No method here takes a lock.
 */
package heap

import heapapi.HeapEntry
import heapapi.HeapHolder
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

// Binary min-heap whose entries keep track of their own position in the array.
open class IndexedHeap : HeapHolder {

    // Only accessed through sizeUpdater, which looks this field up by name.
    @Volatile
    private var `_size$volatile` = 0

    /**
     * Null until the first insert; its length then grows 4, 8, 16 and so on, and only the first
     * size slots are used.
     */
    var items: Array<HeapEntry?>? = null

    fun insert(item: HeapEntry) {
        item.setHeap(this)
        var items = items
        if (items == null) {
            items = arrayOfNulls<HeapEntry>(4)
                .also { this.items = it }
        } else if (sizeUpdater
                .get(this) >= items.size
        ) {
            // Doubles when full: with size 4 and length 4, the array is copied to length 8 and the
            // new slots are null.
            items = items
                .copyOf(sizeUpdater.get(this) * 2)
                .also { this.items = it }
        }
        val oldSize = sizeUpdater.get(this)
        sizeUpdater.set(this, oldSize + 1)
        // The entry goes into the first free slot, and siftUp then moves it toward the root while
        // it is smaller than its parent.
        items[oldSize] = item
        item.index = oldSize
        siftUp(oldSize)
    }

    /**
     * Requires 0 <= i < size.
     */
    fun removeAt(i: Int): HeapEntry {
        var i = i
        val items = items!!
        // Size is decremented first, so from here sizeUpdater.get(this) names the last occupied
        // slot.
        sizeUpdater.set(this, sizeUpdater.get(this) - 1)
        // When i is the last slot, no reordering is needed and that entry is simply taken out.
        if (i < sizeUpdater.get(this)) {
            // Move the last entry into the gap, then restore heap order.
            swap(i, sizeUpdater.get(this))
            var j = (i - 1) / 2
            // The moved entry can break order in only one direction: if it is smaller than its
            // parent it sifts up, otherwise it sinks toward its smaller child.
            if (i > 0 && items[i]!!.compareTo(items[j]!!) < 0) {
                swap(i, j)
                siftUp(j)
            } else {
                while (true) {
                    val left = 2 * i + 1
                    if (left >= sizeUpdater.get(this)) {
                        break
                    }
                    val right = left + 1
                    j = left
                    if (right < sizeUpdater.get(this)) {
                        if (items[right]!!.compareTo(items[left]!!) < 0) {
                            j = right
                        }
                    }
                    // Stops once the entry is no larger than its smaller child; ties also stop.
                    if (items[i]!!.compareTo(items[j]!!) <= 0) {
                        break
                    }
                    swap(i, j)
                    i = j
                }
            }
        }
        // After the swap, the removed entry sits in the old last slot, which is then detached and
        // nulled.
        val removedItem = items[sizeUpdater.get(this)]!!
        removedItem.setHeap(null)
        // A null heap and index -1 leave the removed entry with no link to this heap.
        removedItem.index = -1
        items[sizeUpdater.get(this)] = null
        return removedItem
    }

    fun siftUp(k: Int) {
        var k = k
        val items = items
        while (k > 0) {
            val parent: Int = (k - 1) / 2
            if (items!![parent]!!.compareTo(items[k]!!) <= 0) break
            swap(k, parent)
            k = parent
        }
    }

    /**
     * Both index fields are updated along with the slots, so each entry's index always matches its
     * array position.
     */
    fun swap(i: Int, j: Int) {
        val items = items!!
        val tmp = items[j]!!
        val other = items[i]!!
        items[i] = tmp
        items[j] = other
        tmp.index = i
        other.index = j
    }

    companion object {
        /**
         * The name string must match the escaped property name exactly, or newUpdater throws when
         * the class initializes.
         */
        val sizeUpdater: AtomicIntegerFieldUpdater<IndexedHeap> = AtomicIntegerFieldUpdater.newUpdater(
            IndexedHeap::class.java, "_size\$volatile"
        )
    }
}
