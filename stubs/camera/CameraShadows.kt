// Stand-in for the camera device's capture session and image queue: Robolectric shadows used by FakeCamera.
package camera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraExtensionCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.impl.CameraMetadataNative
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.view.Surface
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl

/** Records the requests sent to a session; a still capture is answered at once with a frame and onCaptureCompleted. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class ShadowCameraSession : ShadowCameraCaptureSessionImpl() {
    @RealObject
    lateinit var session: CameraCaptureSession

    @Volatile
    var repeating: CaptureRequest? = null

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        repeating = request
        FakeCamera.session = this
        FakeCamera.requests.add(request)
        return FakeCamera.requests.size
    }

    @Implementation
    protected fun stopRepeating() {
        repeating = null
    }

    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        FakeCamera.requests.add(request)
        FakeCamera.deliver(request)
        if (callback != null) {
            (handler ?: Handler(Looper.myLooper() ?: Looper.getMainLooper())).post {
                callback.onCaptureCompleted(session, request, TotalCaptureResult(CameraMetadataNative(), 0))
            }
        }
        return FakeCamera.requests.size
    }

    @Implementation
    override fun close() {
        repeating = null
        super.close()
    }
}

/** Gives each ImageReader a plain Surface and hands out the frames FakeCamera queued (Robolectric makes no YUV images). */
@Implements(value = ImageReader::class, isInAndroidSdk = false)
class ShadowCameraImageReader {
    @RealObject
    lateinit var reader: ImageReader

    val frames = ArrayDeque<Image>()

    @Implementation
    protected fun nativeGetSurface(): Surface = Surface().also {
        synchronized(FakeCamera.readers) { FakeCamera.readers[it] = WeakReference(reader) }
    }

    @Implementation
    protected fun acquireLatestImage(): Image? = synchronized(frames) {
        frames.pollLast().also { frames.clear() }
    }

    @Implementation
    protected fun acquireNextImage(): Image? = synchronized(frames) { frames.pollFirst() }
}

/** The camera extension service (unreachable here: the real lookup waits for it forever); lists HDR only when FakeCamera.hdr is set. */
@Implements(CameraExtensionCharacteristics::class)
class ShadowCameraExtensions {
    @Implementation
    protected fun getSupportedExtensions(): List<Int> =
        if (FakeCamera.hdr) listOf(CameraExtensionCharacteristics.EXTENSION_HDR) else emptyList()
}
