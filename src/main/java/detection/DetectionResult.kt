package detection

import org.opencv.core.Mat
import org.opencv.core.MatOfPoint

/**
 * What detectDocumentContour returns: a working image, the area of the largest contour and that
 * contour (null when none was found).
 */
data class DetectionResult(val image: Mat, val score: Double, val contour: MatOfPoint?)
