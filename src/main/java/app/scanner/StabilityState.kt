package app.scanner

import org.opencv.core.Point

/**
 * Auto-capture state that updateDetection keeps across frames: the last corners, the steady
 * frames still needed, the zoom seen last and its own countdown. minCount, maxCount and scale are
 * the same values under the names CameraActivity sets them with.
 */
class StabilityState {
    var lastPoints: Array<Point>? = null
    var stableFrames = 0
    var lastZoom = 0f
    var zoomStableFrames = 0

    var minCount: Int
        get() = stableFrames
        set(value) { stableFrames = value }
    var maxCount: Int
        get() = zoomStableFrames
        set(value) { zoomStableFrames = value }
    var scale: Float
        get() = lastZoom
        set(value) { lastZoom = value }
}
