package detection

import org.opencv.core.Mat
import org.opencv.core.MatOfPoint

/**
 * What detectDocumentContour returns: a working image, the area of the largest contour and that
 * contour (null when none was found). processFrame reads the same values as first, second and
 * third.
 */
data class DetectionResult(val image: Mat, val score: Double, val contour: MatOfPoint?) {
    val first: Mat get() = image
    val second: Double get() = score
    val third: MatOfPoint? get() = contour
}
