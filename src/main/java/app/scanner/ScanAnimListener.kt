/*
 * Handles two animations chosen by mode: mode 0 tints the circle button, and any other mode drives
 * the camera zoom, rate-limited through the activity's shared exposureTime timestamp.
 */
package app.scanner

import android.animation.ValueAnimator
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import com.landaren.scanner.CameraActivity

class ScanAnimListener(private val activity: CameraActivity, private val mode: Int) :
    ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (mode) {
            0 -> {
                val cameraPermissionRequest = CameraActivity.CAMERA_PERMISSION_REQUEST
                val x = animation.animatedValue as Float
                val colorMatrix = ColorMatrix()
                // Red, green and blue are scaled by the animated value with alpha kept at 1, so
                // 0.5 halves each channel and 1.0 leaves the button unchanged.
                colorMatrix.setScale(x, x, x, 1.0f)
                activity.circleButton.colorFilter = ColorMatrixColorFilter(colorMatrix)
            }
            else -> {
                val cameraPermissionRequest = CameraActivity.CAMERA_PERMISSION_REQUEST
                val animatedValue = animation.animatedValue
                if (animatedValue is Float) {
                    val currentTimeMillis = System.currentTimeMillis()
                    // Frames arriving within 33 ms of the last zoom change are skipped, which caps
                    // updates near 30 per second; non-Float values are ignored.
                    if (currentTimeMillis - activity.exposureTime > 33) {
                        activity.setZoomRatio(animatedValue)
                        activity.exposureTime = currentTimeMillis
                    }
                }
            }
        }
    }
}
