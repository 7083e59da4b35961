package app.scanner

import org.opencv.core.Point

/**
 * Auto-capture state that updateDetection keeps across frames: the last corners, the steady
 * frames still needed, the zoom seen last and its own countdown.
 */
class StabilityState {
    var lastPoints: Array<Point>? = null
    var stableFrames = 0
    var lastZoom = 0f
    var zoomStableFrames = 0
}
