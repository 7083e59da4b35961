/*
 * Checks the page-list rules shared by ScanAdapter and CameraActivity: new pages go in before a
 * trailing slot, each filter's bitmap is cached on the adapter, and retake or delete move the
 * selection when they remove the first or last page. One test drives a bare ScanAdapter over its
 * own list; the other uses a started activity and rebuilds its historyList between cases.
 */
package com.landaren.scanner

import android.app.Dialog
import android.graphics.Bitmap
import app.scanner.DocumentInfo
import app.scanner.FilterType
import app.scanner.PageClickListener
import app.scanner.ScanAdapter
import app.scanner.ScanItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PagesRulesTest {
    /**
     * Content is irrelevant: the tests compare these bitmaps only by identity.
     */
    private fun bitmap() = Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888)

    @Test
    fun addItemGoesBeforeTheTrailingSlotAndUpdateItemCachesPerFilter() {
        val items = ArrayList<ScanItem>()
        val adapter = ScanAdapter(items)
        val doc = DocumentInfo()
        // The first add, without a bitmap, becomes the trailing slot; later pages go before it, so
        // items[2] is that slot and holds no bitmap.
        adapter.addItem(null, null, FilterType.COLOR, doc)
        val (color, bw, gray) = listOf(bitmap(), bitmap(), bitmap())
        adapter.addItem(null, color, FilterType.COLOR, doc)
        adapter.addItem(null, bw, FilterType.BLACK_AND_WHITE, doc)
        assertEquals(listOf(FilterType.COLOR, FilterType.BLACK_AND_WHITE), items.dropLast(1).map { it.filter })
        assertNull(items[2].filteredBitmap)
        // The newest page, at index 1, is selected.
        assertEquals(1, adapter.selectedIndex)
        assertSame(color, adapter.colorBitmap)
        assertSame(bw, adapter.blackAndWhiteBitmap)
        // updateItem changes the selected page's filter and caches the bitmap as grayBitmap, while
        // the page's filteredBitmap is a different object from that cached one.
        adapter.updateItem(gray, FilterType.GRAY)
        assertEquals(FilterType.GRAY, items[1].filter)
        assertSame(gray, adapter.grayBitmap)
        assertNotSame(gray, items[1].filteredBitmap)
    }

    @Test
    fun retakeAndDeleteMoveTheSelectionAtTheEnds() {
        val a = Scanner.start().get()
        // Removes every entry but the last, the slot, adds n pages before it and selects one, then
        // returns the pages without the slot.
        fun pages(n: Int, selected: Int): List<ScanItem> {
            while (a.historyList.size > 1) a.historyList.removeAt(0)
            repeat(n) { a.scanAdapter.addItem(null, bitmap(), FilterType.ORIGINAL, a.currentDocument) }
            a.scanAdapter.selectedIndex = selected
            return a.historyList.dropLast(1)
        }
        // Deletes through the page dialog's click listener, passing the delete button as the
        // clicked view.
        fun delete(index: Int) = PageClickListener(index, 0, a, Dialog(a)).onClick(a.deleteButton)

        // Removing the selected last page of three moves the selection back to the new last page,
        // index 1.
        var p = pages(3, 2)
        a.retakeScan()
        assertEquals(p.take(2) to 1, a.historyList.dropLast(1) to a.scanAdapter.selectedIndex)
        // Removing the selected first page keeps the selection at 0, now on the former second
        // page.
        p = pages(3, 0)
        a.retakeScan()
        assertEquals(p.drop(1) to 0, a.historyList.dropLast(1) to a.scanAdapter.selectedIndex)
        p = pages(1, 1)
        a.retakeScan() // the slot is selected: nothing to retake
        assertEquals(p, a.historyList.dropLast(1))

        p = pages(3, 2)
        delete(2)
        assertEquals(p.take(2) to 1, a.historyList.dropLast(1) to a.scanAdapter.selectedIndex)
        p = pages(3, 0)
        delete(0)
        assertEquals(p.drop(1) to 0, a.historyList.dropLast(1) to a.scanAdapter.selectedIndex)
        // Deleting the only page leaves just the slot, with the selection at 0.
        pages(1, 0)
        delete(0)
        assertEquals(1 to 0, a.historyList.size to a.scanAdapter.selectedIndex)
    }
}
