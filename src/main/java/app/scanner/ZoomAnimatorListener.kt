package app.scanner

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import com.landaren.scanner.CameraActivity

class ZoomAnimatorListener : AnimatorListenerAdapter {

    val activity: CameraActivity
    val targetScale: Float
    // Set by onAnimationCancel, after which the platform still calls onAnimationEnd.
    private var cancelled = false

    constructor(activity: CameraActivity, targetScale: Float) : super() {
        this.activity = activity
        this.targetScale = targetScale
    }

    /**
     * Applies the value reached at cancel time, so the camera and cameraZoom match what was shown.
     * Non-Float values are ignored.
     */
    override fun onAnimationCancel(animation: Animator) {
        cancelled = true
        val value = (animation as ValueAnimator).getAnimatedValue()
        if (value is Float) {
            val floatVal = value.toFloat()
            val activity = activity
            activity.setZoomRatio(floatVal)
            activity.cameraZoom = floatVal
        }
    }

    /**
     * A normal finish applies the exact target, not the last interpolated frame. After a cancel
     * the value applied at cancel time stays.
     */
    override fun onAnimationEnd(animation: Animator) {
        if (cancelled) return
        val activity = activity
        val targetScale = targetScale
        activity.setZoomRatio(targetScale)
        activity.cameraZoom = targetScale
    }
}
