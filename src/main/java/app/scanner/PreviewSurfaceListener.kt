/*
 * Starts the camera once the preview TextureView's surface exists, with behaviour chosen by mode.
 * Mode 0 and any mode other than 1 allocate a zero-filled four-channel 8-bit Mat sized to the
 * preview in display orientation. They set the texture buffer to the unrotated preview size, then
 * call startCamera. Mode 0 first needs OpenCV to load and a nonzero view size, and it swallows
 * exceptions. Mode 1 instead calls attachSurfaceListener and unregisters itself. On destroy, modes
 * other than 1 release frameMat; every mode returns true, so the TextureView releases the
 * SurfaceTexture.
 */
package app.scanner

import android.graphics.SurfaceTexture
import android.util.Log
import android.view.TextureView
import com.landaren.scanner.CameraActivity
import org.opencv.android.OpenCVLoader
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar

class PreviewSurfaceListener : TextureView.SurfaceTextureListener {

    val activity: CameraActivity
    val mode: Int

    constructor(activity: CameraActivity, mode: Int) : super() {
        this.activity = activity
        this.mode = mode
    }

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        val activity: CameraActivity = activity
        when (mode) {
            0 -> {
                // initDebug loads the OpenCV native library the Mat needs; if it fails, or either
                // view dimension is 0, nothing is allocated and the camera is not started.
                if (OpenCVLoader.initDebug() && w > 0 && h > 0) {
                    try {
                        // Width and height swap when the preview is rotated by 90 or 270 degrees.
                        val rotation = activity.sensorOrientation
                        val width =
                            if (rotation == 90 || rotation == 270) activity.previewSize.height else activity.previewSize.width
                        val rotation1 = activity.sensorOrientation
                        val height =
                            if (rotation1 == 90 || rotation1 == 270) activity.previewSize.width else activity.previewSize.height
                        // Example: previewSize 1920x1080 with sensorOrientation 90 gives width
                        // 1080 and height 1920, so the Mat has 1920 rows and 1080 columns.
                        activity.frameMat = Mat(
                            height,
                            width,
                            CvType.CV_8UC4,
                            Scalar(0.0, 0.0, 0.0, 0.0)
                        )
                        // The buffer keeps the sensor's unswapped size; only the Mat uses the
                        // rotated dimensions.
                        st.setDefaultBufferSize(
                            activity.previewSize.width,
                            activity.previewSize.height
                        )
                        activity.startCamera()
                    } catch (e: Exception) {
                    }
                }
            }
            1 -> {
                activity.attachSurfaceListener()
                // Unregisters this listener, so later texture events no longer reach this mode-1
                // instance.
                activity.textureView.surfaceTextureListener = null
            }
            else -> {
                val overlayWidth =
                    if (activity.sensorOrientation == 90 || activity.sensorOrientation == 270)
                        activity.previewSize.height
                    else
                        activity.previewSize.width
                val overlayHeight =
                    if (activity.sensorOrientation == 90 || activity.sensorOrientation == 270)
                        activity.previewSize.width
                    else
                        activity.previewSize.height
                // Same sizing as mode 0, but with no OpenCV or size check and no try, so an
                // exception here reaches the caller.
                activity.frameMat = Mat(overlayHeight, overlayWidth, CvType.CV_8UC4, Scalar(0.0, 0.0, 0.0, 0.0))
                st.setDefaultBufferSize(
                    activity.previewSize.width,
                    activity.previewSize.height
                )
                Log.d(
                    activity.TAG, "SurfaceTexture: " +
                            activity.previewSize.width + "x" + activity.previewSize.height +
                            ", overlayMat: " + overlayWidth + "x" + overlayHeight
                )
                activity.startCamera()
            }
        }
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        when (mode) {
            0 -> activity.frameMat?.release()
            // Mode 1 releases nothing on destroy.
            1 -> return true
            else -> activity.frameMat?.release()
        }
        return true
    }
}
