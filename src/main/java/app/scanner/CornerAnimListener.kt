/*
 * Drives the corner animation: on every animator frame it rebuilds the activity's four corner
 * points from the start and end arrays and the animator's current Float value, then asks the
 * activity to process the updated quad.
 */
package app.scanner

import android.animation.ValueAnimator
import android.graphics.PointF
import com.landaren.scanner.CameraActivity
import util.Lerp

class CornerAnimListener(
    private val activity: CameraActivity,
    private val startPoints: Array<PointF>,
    private val endPoints: Array<PointF>,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val cameraPermissionRequest = CameraActivity.CAMERA_PERMISSION_REQUEST
        // The animator must produce Float values; any other type makes this cast throw.
        val animatedFraction = animation.animatedValue as Float
        activity.cornerPoints = (0..3).map {
            PointF(
                Lerp.interpolate(
                    endPoints[it].x,
                    startPoints[it].x,
                    animatedFraction,
                    startPoints[it].x
                ), Lerp.interpolate(
                    endPoints[it].y,
                    startPoints[it].y,
                    animatedFraction,
                    startPoints[it].y
                )
            )
        }.toTypedArray()
        activity.processDetectedQuad()
    }
}
