package com.landaren.scanner

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.Image
import android.os.Looper
import android.view.View
import android.widget.TextView
import camera.FakeCamera
import mediastore.MediaStoreProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Starts the app in Robolectric as Android would, with the camera and MediaStore stand-ins. */
object Scanner {

    lateinit var media: MediaStoreProvider

    fun start(grantCamera: Boolean = true): ActivityController<CameraActivity> {
        val app = RuntimeEnvironment.getApplication()
        if (grantCamera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        FakeCamera.install(app)
        media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        val controller = Robolectric.buildActivity(CameraActivity::class.java).setup()
        // The display makes the preview's surface available once the window is laid out.
        val textureView = controller.get().textureView
        val texture = SurfaceTexture(0)
        textureView.setSurfaceTexture(texture)
        textureView.surfaceTextureListener?.onSurfaceTextureAvailable(texture, textureView.width, textureView.height)
        idle(controller.get())
        return controller
    }

    /** Runs what the activity's threads and the main looper have queued. */
    fun idle(activity: CameraActivity, rounds: Int = 3) {
        repeat(rounds) {
            shadowOf(activity.backgroundHandler.looper).idle()
            val until = System.currentTimeMillis() + 20_000
            for (executor in listOf(activity.executor, activity.executorService as ThreadPoolExecutor)) {
                while ((executor.activeCount > 0 || executor.queue.isNotEmpty()) && System.currentTimeMillis() < until) {
                    TimeUnit.MILLISECONDS.sleep(10)
                }
            }
            shadowOf(activity.backgroundHandler.looper).idle()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Hands the camera's next frames to the app and lets it process them. */
    fun frames(activity: CameraActivity, count: Int) {
        repeat(count) {
            FakeCamera.pump(1)
            idle(activity, 1)
        }
    }

    /** Lets the main looper's clock run on by ms, for animations and delayed posts. */
    fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The shutter, as a user presses it once the page is found. */
    fun scan(activity: CameraActivity) {
        frames(activity, 4) // the page is found before the shutter is pressed
        activity.circleButton.performClick()
        idle(activity)
    }

    /** A camera image of the given format and size, holding planes. */
    fun image(format: Int, width: Int, height: Int, planes: Array<Image.Plane>) = object : Image() {
        override fun getFormat() = format
        override fun getWidth() = width
        override fun getHeight() = height
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planes
        override fun close() {}
    }

    /** The custom toast's text, or null while none shows. */
    fun toast(activity: CameraActivity): CharSequence? =
        if (!activity.customToast.shown) null
        else (activity.customToast.value as View).findViewById<TextView>(R.id.text_view_title).text

    /** Draws what the screen shows into a PNG. */
    fun screenshot(activity: CameraActivity, file: File) {
        val root: View = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        // The preview's TextureView draws nothing here: put the camera's picture in its place, the outline over it.
        FakeCamera.previewPicture()?.let { frame ->
            val at = IntArray(2)
            val preview = activity.textureView.apply { getLocationInWindow(at) }
            canvas.drawBitmap(frame, null, Rect(at[0], at[1], at[0] + preview.width, at[1] + preview.height), null)
            val overlay = activity.findViewById<View>(R.id.image_view_detected).apply { getLocationInWindow(at) }
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            overlay.draw(canvas)
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
