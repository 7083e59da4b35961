package app.scanner

import android.view.ScaleGestureDetector
import com.landaren.scanner.CameraActivity
import com.google.android.gms.internal.measurement.E1_2

class PinchZoomListener : ScaleGestureDetector.SimpleOnScaleGestureListener {

    val activity: CameraActivity
    var focusX = 0f
    var focusY = 0f

    constructor(activity: CameraActivity) : super() {
        this.activity = activity
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val delta = detector.scaleFactor
        val activity = activity
        val newScale = activity.fitScale * delta
        // A step past aspectRatio is rejected, not clamped. Returning false lets the detector keep
        // accumulating the factor.
        if (newScale > activity.aspectRatio) return false
        activity.fitScale = E1_2.g(
            newScale, activity.baseScale, activity.aspectRatio
        )
        // Keep the pinch focus point fixed while scaling. The ratio is the scale actually applied,
        // new over old (newScale / delta), so a step clamped to baseScale moves the offsets less.
        val ratio: Float = activity.fitScale / (newScale / delta)
        // E.g. focusX 100, offset 0, ratio 2 gives offset -100, so the focus pixel stays at 100.
        activity.focusDistance = focusX - (focusX - activity.focusDistance) * ratio
        activity.offsetY = focusY - (focusY - activity.offsetY) * ratio
        activity.updateImageTransform()
        return true
    }

    /**
     * The focus is captured once per gesture and reused for every onScale step.
     */
    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        focusX = detector.focusX
        focusY = detector.focusY
        return true
    }
}
