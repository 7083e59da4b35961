/*
 * Completes preview setup once the session opened by CameraOpenedCallback is ready. It stores the
 * session and builds a preview request that targets the preview surface and the activity's
 * imageReader. The request sets exposure, white balance, JPEG orientation and a fixed frame rate,
 * and the builder is saved on the activity before it starts as a repeating request.
 * isPreviewRunning becomes true only after setRepeatingRequest returns. An exception in
 * onConfigured is swallowed and leaves the flag unchanged.
 */
package app.scanner

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.util.Range
import android.view.Surface
import com.landaren.scanner.CameraActivity

class SessionConfiguredCallback : CameraCaptureSession.StateCallback {

    val activity: CameraActivity
    val surface: Surface

    constructor(activity: CameraActivity, surface: Surface) : super() {
        this.activity = activity
        this.surface = surface
    }

    /**
     * A failed configuration only clears isPreviewRunning.
     */
    override fun onConfigureFailed(session: CameraCaptureSession) {
        activity.isPreviewRunning = false
    }

    override fun onConfigured(session: CameraCaptureSession) {
        val activity = activity
        try {
            // Stored before anything can throw; CaptureCompletedCallback later closes the session
            // through this field.
            activity.captureSession = session
            
            val cameraDev = activity.cameraDevice
            // With no camera device the builder is null. The build before setRepeatingRequest then
            // throws inside the try, and isPreviewRunning is not set.
            val builder = cameraDev?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            
            builder?.let {
                it.addTarget(surface)
                // A null imageReader throws here, and the catch leaves isPreviewRunning unchanged.
                it.addTarget(activity.imageReader!!.surface)
                // High-quality noise reduction and edge modes are added only in focused mode on
                // API level S or newer; every other case sets just auto exposure and auto white
                // balance.
                if (activity.isFocused && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    it.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON)
                    it.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO)
                    it.set(CaptureRequest.NOISE_REDUCTION_MODE, CameraMetadata.NOISE_REDUCTION_MODE_HIGH_QUALITY)
                    it.set(CaptureRequest.EDGE_MODE, CameraMetadata.EDGE_MODE_HIGH_QUALITY)
                } else {
                    it.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON)
                    it.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO)
                }
                // Only 90 and 270 pass through; any other sensorOrientation gives orientation 0.
                it.set(
                    CaptureRequest.JPEG_ORIENTATION,
                    when (activity.sensorOrientation) {
                        90 -> 90
                        270 -> 270
                        else -> 0
                    }
                )
                // A range of 15 to 15 asks auto exposure to hold exactly 15 frames per second.
                it.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(15, 15))
            }
            // PreviewSessionCallback reuses this saved builder for its own repeating request.
            activity.captureRequestBuilder = builder

            session.setRepeatingRequest(
                activity.captureRequestBuilder!!.build(),
                null,
                activity.backgroundHandler
            )
            activity.isPreviewRunning = true
        } catch (e: Exception) {
        }
    }
}
