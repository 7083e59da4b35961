/*
 * Robolectric tests of the geometry and image rules in CameraActivity that live detection relies
 * on: corner ordering, quad checks, line crossings, preview size choice and YUV conversion.
 * OpenCV's native library is loaded in the initializer, so the Mat and Imgproc calls work on the
 * JVM. Inputs are built by hand: pts turns a flat list of x, y values into Points, line builds a
 * fitted-line Mat, and Plane fakes a camera plane with chosen strides. Each result is compared
 * with exact values worked out from those inputs.
 */
package com.landaren.scanner

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.Image
import android.util.Size
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.imgproc.Imgproc
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.nio.ByteBuffer

/** The rules that live detection rests on. */
@RunWith(RobolectricTestRunner::class)
class DetectionRulesTest {
    init {
        // Declared above the activity field, so it runs first: Kotlin runs initializers in
        // declaration order.
        nu.pattern.OpenCV.loadLocally()
    }

    /**
     * get() returns the activity without running its lifecycle, which these geometry methods and
     * fields do not need.
     */
    private val activity = Robolectric.buildActivity(CameraActivity::class.java).get()

    /**
     * pts(0.0, 0.0, 5.0, 1.0) gives [(0, 0), (5, 1)]; an odd trailing value is dropped.
     */
    private fun pts(vararg xy: Double) = Array(xy.size / 2) { Point(xy[2 * it], xy[2 * it + 1]) }

    private fun line(vx: Double, vy: Double, x: Double, y: Double) =
        Mat(4, 1, CvType.CV_32F).apply { put(0, 0, floatArrayOf(vx.toFloat(), vy.toFloat(), x.toFloat(), y.toFloat())) }

    @Test
    fun orderCorners() {
        // Sheets turned either way come back top-left, top-right, bottom-right, bottom-left.
        val turned = pts(324.7, 146.6, 634.5, 173.8, 615.3, 392.9, 305.5, 365.8)
        // The corners go in as bottom-left, bottom-right, top-left, top-right and must come back
        // in their original order.
        assertArrayEquals(turned, CameraActivity.orderCorners(activity, arrayOf(turned[3], turned[2], turned[0], turned[1])))
        val other = pts(0.0, 30.0, 100.0, 0.0, 110.0, 50.0, 10.0, 80.0)
        assertArrayEquals(other, CameraActivity.orderCorners(activity, arrayOf(other[2], other[0], other[3], other[1])))
        // A wide sheet turned clockwise: its bottom-left corner is higher than its top-right one.
        val wide = pts(100.0, 100.0, 291.3, 158.5, 273.7, 215.9, 82.5, 157.4)
        // With y 157.4 against 158.5, ordering by height alone would swap the bottom-left and
        // top-right corners.
        assertArrayEquals(wide, CameraActivity.orderCorners(activity, arrayOf(wide[2], wide[3], wide[1], wide[0])))
        // A corner found twice as top-left leaves too few points: the fallback frame is returned.
        activity.fallbackCorners = pts(1.0, 1.0, 9.0, 1.0, 9.0, 9.0, 1.0, 9.0)
        // Both (0, 0) corners are taken as top-left; assertSame requires the very fallback array,
        // not a copy.
        assertSame(activity.fallbackCorners, CameraActivity.orderCorners(activity, pts(0.0, 0.0, 0.0, 0.0, 90.0, 0.0, 90.0, 90.0)))
    }

    @Test
    fun isValidQuad() {
        // A slightly skewed 200 x 100 quad with its corners clockwise in screen coordinates
        // passes.
        assertTrue(activity.isValidQuad(pts(0.0, 0.0, 200.0, 10.0, 195.0, 110.0, -5.0, 100.0)))
        // Corners closer than 100 * scaleFactor
        assertFalse(activity.isValidQuad(pts(0.0, 0.0, 40.0, 0.0, 40.0, 200.0, 0.0, 200.0)))
        // A parallelogram with 45 degree turns, and a rectangle wound the other way
        assertFalse(activity.isValidQuad(pts(0.0, 0.0, 200.0, 0.0, 300.0, 100.0, 100.0, 100.0)))
        // These are the same corners as a valid 200 x 100 rectangle, listed in reverse turning
        // order.
        assertFalse(activity.isValidQuad(pts(0.0, 0.0, 0.0, 100.0, 200.0, 100.0, 200.0, 0.0)))
    }

    @Test
    fun intersections() {
        val horizontal = line(1.0, 0.0, 0.0, 5.0)
        val vertical = line(0.0, 1.0, 3.0, 0.0)
        val side1 = pts(0.0, 5.0, 4.0, 5.0).toList()
        val side2 = pts(6.0, 9.0, 0.0, 9.0).toList()
        // The horizontal line y = 5 and the vertical line x = 3 cross at (3, 5).
        assertEquals(Point(3.0, 5.0), CameraActivity.lineIntersection(horizontal, vertical))
        // When the lines cross, intersectLines returns the same point as lineIntersection and
        // ignores the side ends.
        assertEquals(Point(3.0, 5.0), CameraActivity.intersectLines(side1, side2, horizontal, vertical))
        // Parallel sides have no crossing: lineIntersection gives none, intersectLines the middle of the ends that meet.
        val parallel = line(-1.0, 0.0, 0.0, 9.0)
        assertNull(CameraActivity.lineIntersection(horizontal, parallel))
        // The ends that meet are (4, 5), the last point of side1, and (6, 9), the first point of
        // side2; their middle is (5, 7).
        assertEquals(Point(5.0, 7.0), CameraActivity.intersectLines(side1, side2, horizontal, parallel))
    }

    @Test
    fun selectPreviewSize() {
        // Builds camera characteristics whose stream map offers the given YUV and JPEG sizes, then
        // lets the activity choose.
        fun select(yuv: List<Size>, jpeg: List<Size>): Size? {
            val map = StreamConfigurationMapBuilder.newBuilder()
            yuv.forEach { map.addOutputSize(ImageFormat.YUV_420_888, it) }
            jpeg.forEach { map.addOutputSize(StreamConfigurationMap.HAL_PIXEL_FORMAT_BLOB, it) } // JPEG
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            Shadow.extract<ShadowCameraCharacteristics>(characteristics)
                .set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
            return activity.selectPreviewSize(characteristics)
        }
        // The largest 16:9 size offered for both YUV and JPEG, before larger 4:3 ones
        assertEquals(Size(1920, 1080), select(listOf(Size(4000, 3000), Size(3840, 2160), Size(1920, 1080), Size(1280, 720)),
            listOf(Size(4000, 3000), Size(1920, 1080), Size(1280, 720))))
        // No common 16:9 size: the largest common one up to 8000
        assertEquals(Size(4000, 3000), select(listOf(Size(8800, 6600), Size(4000, 3000), Size(1920, 1080)),
            listOf(Size(8800, 6600), Size(4000, 3000), Size(640, 480))))
    }

    @Test
    fun yuvImageToMatReadsStridedPlanes() {
        // 4 x 4 frame: rows padded to 6 bytes (padding 255), chroma interleaved V, U with pixel stride 2.
        val y = ByteArray(24) { -1 }
        // Filling with -1 (byte 255) means any padding byte read by mistake changes the output.
        val vu = ByteArray(12) { -1 }
        val nv21 = ByteArray(24)
        for (r in 0 until 4) for (c in 0 until 4) {
            // Luma runs from 40 to 190 and differs by row and column, so a wrong row stride shows
            // up as a mismatch.
            y[r * 6 + c] = (40 + 40 * r + 10 * c).toByte()
            // nv21 holds the same frame packed without padding: 16 luma bytes, then 8 interleaved
            // V, U bytes.
            nv21[r * 4 + c] = y[r * 6 + c]
        }
        for (r in 0 until 2) for (c in 0 until 2) {
            // V sits at even offsets and U right after it; chroma rows are 6 bytes apart.
            vu[r * 6 + 2 * c] = (100 + 30 * r + 10 * c).toByte()
            vu[r * 6 + 2 * c + 1] = (160 - 20 * r - 15 * c).toByte()
            nv21[16 + r * 4 + 2 * c] = vu[r * 6 + 2 * c]
            nv21[16 + r * 4 + 2 * c + 1] = vu[r * 6 + 2 * c + 1]
        }
        // The U plane starts at offset 1 and the V plane at offset 0 of the same array, each 11
        // bytes long, so the two planes overlap.
        val planes = arrayOf<Image.Plane>(Plane(ByteBuffer.wrap(y), 6, 1),
            Plane(ByteBuffer.wrap(vu, 1, 11).slice(), 6, 2), Plane(ByteBuffer.wrap(vu, 0, 11).slice(), 6, 2))
        val rgb = CameraActivity.yuvImageToMat(Scanner.image(ImageFormat.YUV_420_888, 4, 4, planes))
        // 6 rows of 4 bytes: 4 luma rows plus 2 chroma rows, the NV21 layout that cvtColor expects
        // for a 4 x 4 frame.
        val packed = Mat(6, 4, CvType.CV_8UC1).apply { put(0, 0, nv21) }
        // The reference result comes from OpenCV's own NV21 conversion.
        val expected = Mat().also { Imgproc.cvtColor(packed, it, Imgproc.COLOR_YUV2RGB_NV21) }
        // 48 bytes = 4 x 4 pixels x 3 channels.
        val actualBytes = ByteArray(48).also { rgb.get(0, 0, it) }
        val expectedBytes = ByteArray(48).also { expected.get(0, 0, it) }
        assertArrayEquals(expectedBytes, actualBytes)
    }

    /**
     * Supplies only a buffer and the two strides for the planes built in the test.
     */
    private class Plane(private val buffer: ByteBuffer, private val rowStride: Int, private val pixelStride: Int) : Image.Plane() {
        override fun getBuffer() = buffer
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
    }
}
