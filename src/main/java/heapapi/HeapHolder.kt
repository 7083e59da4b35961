package heapapi

// The heap an entry belongs to; IndexedHeap hands itself to HeapEntry.setHeap as one.
interface HeapHolder
