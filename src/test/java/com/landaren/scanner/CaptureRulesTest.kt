package com.landaren.scanner

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CaptureRulesTest {
    private val activity by lazy { Scanner.start(grantCamera = false).get() }

    /** A w x h picture, red on its left half and blue on its right. */
    private fun picture(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.RED)
        for (x in w / 2 until w) for (y in 0 until h) setPixel(x, y, Color.BLUE)
    }

    @Test
    fun fitToPageTurnsLandscapeAndShrinksOffRatioPictures() {
        val (page, message) = activity.fitToPage(picture(2000, 1000))
        assertEquals(activity.getString(R.string.page_rotated), message)
        assertEquals(listOf(2066, 2923), listOf(page.width, page.height))
        // Turned a quarter clockwise (left half on top) to 1000 x 2000, then drawn 1023 x 2046 in the middle of white
        assertEquals(listOf(Color.WHITE, Color.RED, Color.BLUE),
            listOf(page.getPixel(300, 1461), page.getPixel(1033, 900), page.getPixel(1033, 2000)))
        // 1300 x 1000 is not turned; 70% of the page's height would be too wide, so it takes the page's width
        val (wide, none) = activity.fitToPage(picture(1300, 1000))
        assertNull(none)
        assertEquals(listOf(Color.WHITE, Color.RED, Color.WHITE),
            listOf(wide.getPixel(500, 600), wide.getPixel(500, 800), wide.getPixel(500, 2300)))
        // Near the page's ratio the picture fills the page to its edges
        val (full, _) = activity.fitToPage(picture(707, 1000))
        assertEquals(listOf(Color.RED, Color.BLUE), listOf(full.getPixel(1, 1), full.getPixel(2064, 2921)))
    }

    @Test
    fun maskAndEnhancementKeepSizeAndChannels() {
        val mat = Mat(300, 420, CvType.CV_8UC3, Scalar(60.0, 60.0, 64.0))
        Imgproc.rectangle(mat, Point(80.0, 50.0), Point(340.0, 250.0), Scalar(235.0, 233.0, 225.0), -1)
        val mask = activity.applyScanMask(mat)
        assertEquals(listOf(420, 300, CvType.CV_8UC3), listOf(mask.cols(), mask.rows(), mask.type()))
        activity.enhanceDocument(mat, false)
        assertEquals(listOf(420, 300, CvType.CV_8UC3), listOf(mat.cols(), mat.rows(), mat.type()))
    }

    @Test
    fun aCancelledZoomKeepsTheValueItReached() {
        activity.animateZoom(5f)
        val animator = activity.zoomAnimator!!
        animator.currentPlayTime = 150 // halfway from 1x to 5x
        animator.cancel()
        assertEquals(3f, activity.cameraZoom)
    }

    @Test
    fun stabilityCountsDownOnSmallMovesAndRestartsOnAJump() {
        activity.frameMat = Mat(540, 960, CvType.CV_8UC4)
        fun frameAt(d: Double): Int {
            val c = arrayOf(Point(100 + d, 100 + d), Point(600 + d, 100 + d), Point(600 + d, 450 + d), Point(100 + d, 450 + d))
            activity.updateDetection(List(4) { listOf(c[it], c[(it + 1) % 4]) }, c, ArrayList())
            return activity.cropSettings.stableFrames
        }
        // Moves of 1.4 px count down, a still frame holds the count, a 28 px jump restarts it
        assertEquals(listOf(10, 9, 8, 8, 10), listOf(0.0, 1.0, 2.0, 2.0, 22.0).map(::frameAt))
    }
}
