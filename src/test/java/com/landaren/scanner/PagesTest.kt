package com.landaren.scanner

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.provider.MediaStore.MediaColumns
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import app.scanner.FilterType
import java.io.File
import java.util.concurrent.ThreadPoolExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    private lateinit var a: CameraActivity

    private fun tap(view: View) {
        view.performClick()
        Scanner.later(400) // press animations, delayed posts
        Scanner.idle(a)
    }

    /**
     * The item must already be laid out, or the view holder lookup returns null and the !! throws.
     */
    private fun tap(list: RecyclerView, i: Int) = tap(list.findViewHolderForAdapterPosition(i)!!.itemView)

    private fun shown(): Bitmap = (a.scanImageView.drawable as BitmapDrawable).bitmap

    @Test
    fun fiveFiltersGiveFiveBitmapsAndReuseTheirCache() {
        a = Scanner.start().get()
        Scanner.scan(a)
        // A filter's ordinal is also its position in the filter bar, so tapping that position
        // selects the filter.
        val bitmaps = FilterType.values().map { type ->
            tap(a.filterRecycler, type.ordinal)
            assertEquals(type, a.historyList[0].filter)
            assertEquals(type.ordinal, a.filterAdapter.selectedIndex)
            shown()
        }
        // Compares every pair once, so no two filters give the same picture.
        for (i in 0 until 5) for (j in 0 until i) assertFalse("$i $j", bitmaps[i].sameAs(bitmaps[j]))
        // taskCount counts tasks ever submitted; an unchanged count after picking Light again
        // shows the cached bitmap was shown without new work.
        val runs = (a.executorService as ThreadPoolExecutor).taskCount
        tap(a.filterRecycler, FilterType.LIGHT.ordinal)
        assertEquals(runs, (a.executorService as ThreadPoolExecutor).taskCount)
        assertSame(a.scanAdapter.lightBitmap, shown())
    }

    @Test
    fun nextStoresAJpegAndSaveWritesAPdfOfThePages() {
        a = Scanner.start().get()
        // With no page yet, Save only shows its hint and writes nothing.
        tap(a.saveButton) // no page yet: only the hint
        assertEquals(a.getString(R.string.save), Scanner.toast(a))
        assertEquals(0, Scanner.media.rows.size)
        Scanner.scan(a)
        val page = shown()
        tap(a.nextButton)
        val jpeg = Scanner.media.rows.values.single()
        assertEquals("Pictures", jpeg.values.getAsString(MediaColumns.RELATIVE_PATH))
        assert(jpeg.values.getAsString(MediaColumns.DISPLAY_NAME).endsWith("_COLOR.jpg"))
        val stored = BitmapFactory.decodeFile(jpeg.file.path)
        // The stored JPEG is the shown page scaled by 1 / 1.5 and truncated: a 1200 x 1600 page
        // gives 800 x 1066.
        assertEquals((page.width / 1.5).toInt() to (page.height / 1.5).toInt(), stored.width to stored.height)
        assertEquals(View.GONE, a.resultView.visibility) // back to the camera
        Scanner.scan(a)
        tap(a.nextButton)
        // Save writes one PDF page per scanned page into Documents, says so, then opens it in a viewer.
        a.saveButton.performClick()
        Scanner.later(100)
        assertEquals(a.getString(R.string.app_saved), Scanner.toast(a))
        val pdf = Scanner.media.rows.values.single { it.values.getAsString(MediaColumns.MIME_TYPE) == "application/pdf" }
        assertEquals("Documents", pdf.values.getAsString(MediaColumns.RELATIVE_PATH))
        // ISO-8859-1 maps each byte to one char, so binary streams cannot break the search; the
        // word boundary keeps "/Type /Pages" from matching, leaving one match per page.
        assertEquals(2, Regex("/Type /Page\\b").findAll(pdf.file.readText(Charsets.ISO_8859_1)).count())
        Scanner.later(300) // the viewer starts 300 ms later
        Scanner.idle(a)
        val viewer = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to pdf.uri, viewer.action to viewer.data)
    }

    @Test
    fun onAnOlderAndroidSavingWaitsForTheStoragePermission() {
        a = Scanner.start().get()
        Scanner.scan(a)
        val sdk = Build.VERSION.SDK_INT
        // Forces the older-Android path; the finally block restores the real value so later tests
        // are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            tap(a.nextButton) // asks, and writes nothing before the answer
            val write = Manifest.permission.WRITE_EXTERNAL_STORAGE
            assertEquals(write, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
            assertEquals(0, Scanner.media.rows.size)
            // Only the permission answer lets the pending page store run.
            a.onRequestPermissionsResult(a.storagePermissionRequestCode, arrayOf(write), intArrayOf(PackageManager.PERMISSION_GRANTED))
            assert(Scanner.media.rows.values.single().values.getAsString(MediaColumns.DISPLAY_NAME).endsWith("_COLOR.jpg"))
            // The PDF also waits for a permission answer, so the JPEG stays the only row.
            tap(a.saveButton) // the PDF also waits for the answer
            assertEquals(1, Scanner.media.rows.size)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun aPageThatCannotBeStoredSaysSo() {
        a = Scanner.start().get()
        Scanner.scan(a)
        // A plain file takes the path, so creating a directory with that name fails.
        File(a.filesDir, "media/Pictures").apply { parentFile!!.mkdirs(); writeText("") } // no folder can be made there
        tap(a.nextButton)
        assertEquals(a.getString(R.string.page_save_failed), Scanner.toast(a))
        assertEquals(0, Scanner.media.rows.size)
    }

    @Test
    fun retakeKeepsTheOthersAndDeleteRemovesTheTappedPage() {
        a = Scanner.start().get()
        // Two pages are stored and a third is scanned, so historyList holds the three pages and
        // the trailing slot.
        repeat(2) { Scanner.scan(a); tap(a.nextButton) }
        Scanner.scan(a)
        val (first, second, third) = a.historyList
        tap(a.scanRecycler, 1) // an earlier page, picked while the new one is shown, gets its own filter result
        tap(a.filterRecycler, FilterType.COLOR.ordinal)
        // The Color result is computed for the second page, so it differs from the third page's
        // bitmap.
        assertFalse(shown().sameAs(third.filteredBitmap))
        tap(a.scanRecycler, 2)
        // Retaking the selected third page removes only that page.
        tap(a.retakeButton)
        assertEquals(listOf(first, second), a.historyList.dropLast(1))
        tap(a.scanRecycler, 1)
        assertSame(second.filteredBitmap, shown())
        tap(a.deleteButton)
        tap(ShadowDialog.getLatestDialog().findViewById<Button>(2131296345)) // Cancel
        // After the cancelled delete the two pages and the slot remain.
        assertEquals(3, a.historyList.size)
        tap(a.deleteButton)
        tap(ShadowDialog.getLatestDialog().findViewById<Button>(2131296366))
        assertEquals(listOf(first), a.historyList.dropLast(1))
        // Deleting the second page leaves the first page selected.
        assertEquals(0, a.scanAdapter.selectedIndex)
    }
}
