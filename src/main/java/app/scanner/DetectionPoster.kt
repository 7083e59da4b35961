package app.scanner

import com.landaren.scanner.CameraActivity
import org.opencv.core.Point

/**
 * Posted to the UI thread by processFrame: hands the fitted sides and corners to animatePoints.
 * Mode 1 carries a detection result, mode 0 the fallback outline while detection is inactive. No
 * corners yet (before the first detection) means nothing to draw.
 */
class DetectionPoster(
    private val activity: CameraActivity,
    private val sides: List<List<Point>>,
    private val corners: Array<Point>?,
    private val area: Double,
    private val mode: Int
) : Runnable {
    override fun run() {
        val corners = corners ?: return
        activity.animatePoints(sides, corners)
    }
}
