/*
 * Checks what a fresh start builds: the preview texture, the filter bar's five captions in adapter
 * order, and a page strip holding only its trailing slot.
 */
package com.landaren.scanner

import app.scanner.FilterAdapter
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun activityStartsWithFilterBarAndPageStrip() {
        val activity = Scanner.start().get()
        assertNotNull(activity.findViewById(R.id.scan_texture))
        val filters = activity.findViewById<RecyclerView>(R.id.bottom_recycler_view).adapter as FilterAdapter
        assertEquals(listOf("Original", "Normal", "B&W", "Light", "Gray"), filters.items.map { it.caption })
        // The strip holds only its trailing slot until a page is scanned.
        val strip = activity.findViewById<RecyclerView>(R.id.result_recycler_view)
        assertEquals(1, strip.adapter!!.itemCount)
        // The slot carries no bitmap, which sets it apart from a scanned page.
        assertNull(activity.scanAdapter.items[0].filteredBitmap)
    }
}
