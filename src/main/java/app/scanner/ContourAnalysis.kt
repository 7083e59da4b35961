/*
 * Immutable result holding a focus point, an average brightness and an exposure rectangle;
 * toString labels the brightness avrBright.
 */
package app.scanner

import org.opencv.core.Point
import org.opencv.core.Rect

data class ContourAnalysis(
    val focusPoint: Point,
    val averageBrightness: Double,
    val exposureRect: Rect
) {
    override fun toString(): String {
        return "ContourAnalysisResult(focusPoint=$focusPoint, avrBright=$averageBrightness, exposureRect=$exposureRect)"
    }
}
