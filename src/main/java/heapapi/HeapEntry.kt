package heapapi

// An entry of an IndexedHeap: it knows its heap and its slot there (-1 once removed).
interface HeapEntry : Comparable<HeapEntry> {
    var index: Int

    fun setHeap(heap: HeapHolder?)
}
