/*
 * Handles camera2 device state for the activity. When the camera opens, it stores the device,
 * creates a capture ImageReader at maxResolution, and opens a session over the preview surface and
 * two reader surfaces. It then attaches the image listener. On disconnect or error it closes the
 * device and clears the activity's reference. Session setup continues in
 * SessionConfiguredCallback, which gets the same preview surface. maxResolution and imageReader
 * must be non-null before onOpened runs, or the !! throws outside the CameraAccessException catch.
 */
package app.scanner

import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraDevice
import android.media.ImageReader
import android.view.Surface
import com.landaren.scanner.CameraActivity

class CameraOpenedCallback : CameraDevice.StateCallback {

    val activity: CameraActivity
    val surface: Surface

    constructor(activity: CameraActivity, surface: Surface) : super() {
        this.activity = activity
        this.surface = surface
    }

    override fun onDisconnected(cd: CameraDevice) {
        cd.close()
        activity.cameraDevice = null
    }

    override fun onError(cd: CameraDevice, error: Int) {
        cd.close()
        activity.cameraDevice = null
    }

    override fun onOpened(cd: CameraDevice) {
        val activity = activity
        // Stored first because the let below and SessionConfiguredCallback both read the device
        // from the activity.
        activity.cameraDevice = cd
        try {
            if (activity.isFocused) {
                // Focused mode gets a JPEG reader that holds up to 2 images; otherwise a
                // YUV_420_888 reader holds 1.
                activity.captureImageReader = ImageReader.newInstance(
                    activity.maxResolution!!.width,
                    activity.maxResolution!!.height,
                    ImageFormat.JPEG,
                    2
                )
            } else {
                activity.captureImageReader = ImageReader.newInstance(
                    activity.maxResolution!!.width,
                    activity.maxResolution!!.height,
                    ImageFormat.YUV_420_888,
                    1
                )
            }
            activity.cameraDevice?.let {
                // A camera2 request may only target surfaces registered with its session, so all
                // three are listed here.
                val surfaces = listOf(
                    surface, activity.imageReader!!.surface, activity.captureImageReader!!.surface
                )
                it.createCaptureSession(
                    surfaces,
                    SessionConfiguredCallback(activity, surface),
                    activity.backgroundHandler
                )
            }
            activity.captureImageReader?.setOnImageAvailableListener(
                CameraImageListener(activity, 1),
                activity.backgroundHandler
            )
        } catch (e: CameraAccessException) {
        }
    }
}
