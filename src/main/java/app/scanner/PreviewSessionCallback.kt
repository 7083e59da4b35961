package app.scanner

import android.hardware.camera2.CameraCaptureSession
import com.landaren.scanner.CameraActivity

class PreviewSessionCallback : CameraCaptureSession.StateCallback {

    val activity: CameraActivity

    constructor(activity: CameraActivity) : super() {
        this.activity = activity
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
        activity.isPreviewRunning = false
    }

    /**
     * Reuses the existing builder. If it is null, no repeating request starts, yet isPreviewRunning
     * still becomes true. Any exception clears it.
     */
    override fun onConfigured(session: CameraCaptureSession) {
        val activity = activity
        try {
            activity.captureSession = session
            activity.captureRequestBuilder?.let {
                session.setRepeatingRequest(
                    it.build(), null, activity.backgroundHandler
                )
            }
            activity.isPreviewRunning = true
        } catch (e: Exception) {
            activity.isPreviewRunning = false
        }
    }
}
