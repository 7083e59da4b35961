package app.scanner

import com.landaren.scanner.CameraActivity
import kotlin.math.roundToInt
import org.opencv.core.Mat

/**
 * One band scan of applyVignette2: looks for dark pixels (value below 80) in a band of the given
 * thickness along one border of frame. Kind 4 scans the top band, 5 the left, 6 the right and 7
 * the bottom; the arguments come in the order each call site captured them. A band counts as dark
 * when at least 60% of its middle row is dark.
 */
class BorderScanTask(
    private val a: Int,
    private val b: Int,
    private val c: Int,
    private val frame: Mat,
    private val kind: Int
) : () -> Boolean {
    override fun invoke(): Boolean {
        return when (kind) {
            // (width, thickness, height)
            4 -> CameraActivity.hasDarkRun(a, c, frame, 80.0, (a * 0.6).roundToInt(), 0, 0, a, b)
            // (height, thickness, width)
            5 -> CameraActivity.hasDarkRun(c, a, frame, 80.0, (b * 0.6).roundToInt(), 0, 0, b, a)
            // (thickness, height, width)
            6 -> CameraActivity.hasDarkRun(c, b, frame, 80.0, (a * 0.6).roundToInt(), c - a, 0, a, b)
            // (width, thickness, height)
            else -> CameraActivity.hasDarkRun(a, c, frame, 80.0, (a * 0.6).roundToInt(), 0, c - b, a, b)
        }
    }
}
