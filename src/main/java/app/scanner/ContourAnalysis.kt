package app.scanner

import org.opencv.core.Point
import org.opencv.core.Rect

data class ContourAnalysis(
    val focusPoint: Point,
    val averageBrightness: Double,
    val exposureRect: Rect
) {
    // The mean of the page's middle as processFrame reads it for its exposure steps
    val brightness: Double get() = averageBrightness

    override fun toString(): String {
        // averageBrightness is printed under the shorter label avrBright.
        return "ContourAnalysisResult(focusPoint=$focusPoint, avrBright=$averageBrightness, exposureRect=$exposureRect)"
    }
}
