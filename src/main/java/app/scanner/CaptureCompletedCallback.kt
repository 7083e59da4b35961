/*
 * After a capture finishes, tears down the activity's capture session and hands follow-up work to
 * the UI thread by posting a CameraActionTask.
 */
package app.scanner

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import com.landaren.scanner.CameraActivity

class CaptureCompletedCallback : CameraCaptureSession.CaptureCallback {

    val activity: CameraActivity

    constructor(activity: CameraActivity) : super() {
        this.activity = activity
    }

    /**
     * Closes and clears the session and resets isPreviewRunning. Exceptions are ignored so that the
     * UI task is still posted.
     */
    override fun onCaptureCompleted(
        session: CameraCaptureSession,
        request: CaptureRequest,
        result: TotalCaptureResult
    ) {
        super.onCaptureCompleted(session, request, result)
        val activity = activity
        try {
            activity.captureSession?.close()
            // If close throws, neither this field nor isPreviewRunning is reset; both keep their
            // old values.
            activity.captureSession = null
            activity.isPreviewRunning = false
        } catch (e: Exception) {
        }
        // uiHandler moves the follow-up work off the camera callback thread.
        activity.uiHandler.post(
            CameraActionTask(activity, 12)
        )
    }
}
