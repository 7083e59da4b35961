package com.landaren.scanner

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.hardware.camera2.CaptureRequest
import camera.FakeCamera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Point
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.math.hypot

/** Live detection through the activity: stand-in camera frames → processFrame → animatePoints → the overlay. */
@RunWith(RobolectricTestRunner::class)
class DetectionTest {

    private fun corners(activity: CameraActivity, frames: Int): List<Point> {
        Scanner.frames(activity, frames)
        Scanner.later(500) // lets the corner animation finish
        return activity.cornerPoints.map { Point(it.x.toDouble(), it.y.toDouble()) }
    }

    private fun assertNear(expected: List<Point>, actual: List<Point>, tolerance: Double) {
        for (e in expected) assertTrue("$e in $actual", actual.any { hypot(it.x - e.x, it.y - e.y) <= tolerance })
    }

    @Test
    fun samplePageIsOutlined() {
        val activity = Scanner.start().get()
        val corners = corners(activity, 6)
        // The sample sheet (440 x 622 turned by 5 degrees about (540, 940) of the upright 1080 x 1920 picture) seen
        // in preview (sensor) coordinates, where x is the upright y and y is 1079.5 - the upright x.
        val sheet = listOf(Point(649.4, 293.2), Point(1269.0, 347.5), Point(1230.6, 785.8), Point(611.0, 731.5))
        assertNear(sheet, corners, 20.0) // px in the 1920 x 1080 preview: the edge band pushes the fit out by up to ~18 px
        // The overlay shows the outline upright: preview point (x, y) is overlay pixel (1079 - y, x).
        val overlay = (activity.detectedImageView.drawable as BitmapDrawable).bitmap
        assertEquals(1080, overlay.width)
        for (c in corners) {
            val x = 1079 - c.y.toInt()
            val y = c.x.toInt()
            assertTrue("outline at $c", (-3..3).any { d -> Color.alpha(overlay.getPixel(x + d, y + d)) > 0 })
        }
        assertTrue(Color.alpha(overlay.getPixel(540, 960)) == 0)
        // From the third detection on, the tracked outline is small in the frame: auto zoom asks the session to zoom in.
        assertTrue(FakeCamera.requests.any { (it.get(CaptureRequest.CONTROL_ZOOM_RATIO) ?: 1f) > 1f })
    }

    @Test
    fun blankPictureKeepsFallbackFrame() {
        val file = File.createTempFile("blank", ".png")
        file.outputStream().use {
            Bitmap.createBitmap(54, 96, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val previous = System.setProperty(FakeCamera.PICTURE, file.path)
        try {
            val activity = Scanner.start().get()
            // 15 misses at one detection every second frame
            val corners = corners(activity, 30)
            assertTrue(activity.missedFrameCount >= 15)
            // resetCorners' frame for 1920 x 1080 (0.07 padding, ratio 1.414, shifted by 1.05), in preview coordinates
            val frame = listOf(Point(318.5, 75.6), Point(1631.8, 75.6), Point(1631.8, 1004.4), Point(318.5, 1004.4))
            assertNear(frame, corners, 1.0)
        } finally {
            if (previous == null) System.clearProperty(FakeCamera.PICTURE) else System.setProperty(FakeCamera.PICTURE, previous)
            file.delete()
        }
    }
}
