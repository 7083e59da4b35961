/*
 * Robolectric tests that drive CameraActivity through the Scanner helper: a shutter tap that
 * produces a cropped page, a still the decoder cannot read, an automatic capture after steady
 * frames, the crop toggle, and pinch and drag on the result image. Between steps the tests call
 * Scanner.later or Scanner.idle before reading state. Results are read from view visibilities, the
 * adapter's item list, the animating flag, the image matrix and the analytics events the activity
 * logs.
 */
package com.landaren.scanner

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import app.scanner.ScanFrameTask
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    @Test
    fun tapShowsTheCroppedPortraitPage() {
        val activity = Scanner.start().get()
        Scanner.scan(activity)
        assertEquals(View.VISIBLE, activity.resultView.visibility)
        // The result screen replaces the shutter: only Retake is shown, while the capture and
        // delete buttons are hidden.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE),
            listOf(activity.circleButton, activity.retakeButton, activity.deleteButton).map { it.visibility })
        // Two items: the captured page and the trailing slot of the strip, which is not a page.
        assertEquals(2, activity.scanAdapter.items.size)
        assertFalse(activity.animating.get()) // cleared with the result, so the shutter works again after Retake
        val page = (activity.scanImageView.drawable as BitmapDrawable).bitmap
        // The same 2066 x 2923 page size that fitToPage produces.
        assertEquals(listOf(2066, 2923), listOf(page.width, page.height))
        // The middle of the page is the sheet's paper, much lighter than the table around it
        val middle = IntArray(200 * 200).also { page.getPixels(it, 0, 200, 933, 1361, 200, 200) }
        // The darkest channel of each pixel averages above 150, so the block is light in every
        // channel, not just bright in one.
        assertTrue(middle.map { minOf(Color.red(it), Color.green(it), Color.blue(it)) }.average() > 150)
    }

    @Test
    fun aStillThatCannotBeDecodedGivesTheCameraBack() {
        val activity = Scanner.start().get()
        activity.isFocused = true // the still's format picks the decoder
        activity.animating.set(true)
        // A RAW_SENSOR still with no planes gives the decoder nothing to read, so the task must
        // recover instead of showing a result.
        ScanFrameTask(activity, Scanner.image(ImageFormat.RAW_SENSOR, 4000, 3000, emptyArray()), 1).run()
        Scanner.idle(activity)
        assertFalse(activity.animating.get()) // the shutter works again
        assertEquals(View.GONE, activity.resultView.visibility)
    }

    @Test
    fun steadySheetIsCapturedWithoutATap() {
        val activity = Scanner.start().get()
        // At most 150 frames, spaced by Scanner.later(40); the loop stops once a capture has
        // started or the result is showing.
        for (i in 0 until 150) {
            if (activity.animating.get() || activity.resultView.visibility == View.VISIBLE) break
            Scanner.frames(activity, 1)
            Scanner.later(40)
        }
        // Lets the capture that the loop started finish before the result view is checked.
        Scanner.idle(activity)
        assertEquals(View.VISIBLE, activity.resultView.visibility)
    }

    @Test
    fun cropToggleSwitchesModeAndIcon() {
        val activity = Scanner.start().get()
        val button = activity.autocropButton
        // Bitmaps are compared by their pixels, because the button holds its own drawable
        // instance.
        fun icon(id: Int) = (activity.getDrawable(id) as BitmapDrawable).bitmap.sameAs((button.drawable as BitmapDrawable).bitmap)
        // The first click turns detection on and shows the autocrop_disabled icon; the second
        // click reverses both.
        button.performClick()
        Scanner.later(100)
        assertTrue(activity.detecting)
        assertTrue(icon(R.drawable.autocrop_disabled))
        // The toggle logs CROP_ENABLE or CROP_DISABLE as the name of the latest analytics event.
        assertEquals("CROP_ENABLE", Firebase.analytics.events.last().first)
        button.performClick()
        Scanner.later(100)
        assertFalse(activity.detecting)
        assertTrue(icon(R.drawable.autocrop_enabled))
        assertEquals("CROP_DISABLE", Firebase.analytics.events.last().first)
    }

    @Test
    fun pinchAndDragMoveThePageWithinItsBounds() {
        // Without the camera grant, the page is shown directly through showBitmap.
        val activity = Scanner.start(grantCamera = false).get()
        activity.showBitmap(Bitmap.createBitmap(2066, 2923, Bitmap.Config.ARGB_8888), false)
        Scanner.later(100)
        val view = activity.scanImageView
        fun values() = FloatArray(9).also { view.imageMatrix.getValues(it) }
        fun touch(action: Int, x: Float, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        // The scale of the page as fitted to the view, before any pinch.
        val fitted = values()[Matrix.MSCALE_X]
        // Robolectric's detector hands the listener the pinch the test sets
        val pinch = shadowOf(activity.scaleGestureDetector).apply { setScaleFactor(3f); setFocusXY(100f, 200f) }
        pinch.listener.onScaleBegin(activity.scaleGestureDetector)
        // Calling the listener directly applies one scale step of factor 3 around (100, 200).
        pinch.listener.onScale(activity.scaleGestureDetector)
        val zoomed = values()
        // The matrix scale is multiplied by the pinch factor, to within 1e-4.
        assertEquals(fitted * 3f, zoomed[Matrix.MSCALE_X], 1e-4f)
        // A drag moves the page by as much as the finger, but never past its bounds
        fun drag(dx: Float, dy: Float): List<Float> {
            touch(MotionEvent.ACTION_DOWN, 100f, 200f)
            touch(MotionEvent.ACTION_MOVE, 100f + dx, 200f + dy)
            touch(MotionEvent.ACTION_UP, 100f + dx, 200f + dy)
            return values().let { listOf(it[Matrix.MTRANS_X], it[Matrix.MTRANS_Y]) }
        }
        // A drag of 30 px left and 30 px down shifts the translation by exactly -30 and +30.
        assertEquals(listOf(zoomed[Matrix.MTRANS_X] - 30, zoomed[Matrix.MTRANS_Y] + 30), drag(-30f, 30f))
        // A 2000 px drag stops at the activity's maximum translation on both axes.
        assertEquals(listOf(activity.maxTranslateX, activity.maxTranslateY), drag(2000f, 2000f))
        // At 3x the page overhangs the view, so each axis has a real range to move within.
        assertTrue(activity.minTranslateX < activity.maxTranslateX && activity.minTranslateY < activity.maxTranslateY)
    }
}
