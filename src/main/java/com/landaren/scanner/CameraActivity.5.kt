package com.landaren.scanner

import android.app.KeyguardManager
import android.graphics.Matrix
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.util.Range
import android.view.ScaleGestureDetector
import app.scanner.BaseActivity
import app.scanner.DetectionPoster
import app.scanner.QuadMetrics
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.atan2

class CameraActivity : BaseActivity() {
    var captureRequested = false
    /**
     * cameraState counts consecutive frames without an accepted quadrilateral. A success resets it
     * to 0.
     */
    var cameraState = 0
    var imageWidth = 0
    var imageHeight = 0
    lateinit var keyguardManager: KeyguardManager
    var previewStarted = false
    var exposureIndex = 0
    var exposureCompensationRange: Range<Int>? = null
    var detectionTimestamp: Long? = null
    var isProcessing = false
    var scaleGestureDetector: ScaleGestureDetector? = null
    var lastFrameTime = 0L
    var cameraCallback: QuadMetrics? = null
    var zoomScale = 0f
    var capturedImages: ArrayList<*>? = null
    var cameraManager: CameraManager? = null
    lateinit var uiHandler: Handler
    var imageReader: ImageReader? = null
    lateinit var fallbackSides: List<List<Point>>
    lateinit var fallbackCorners: Array<Point>
    var lastFrame: Mat? = null
    var frameCounter = 0
    var detectedPoints = ArrayList<MatOfPoint>()
    var exposureLimit = 0
    val scaleFactor: Double
    var lastCorners: Array<Point>? = null
    var cornerHistory: ArrayList<Point>? = null
    val previewMatrix: Matrix
    var saved_flash = false
    val animating: AtomicBoolean
    var hasDetection = false
    var minZoomScale = 0f
    var fallbackActive = false
    var detectedSides: List<List<Point>> = emptyList()
    val maxAngle: Double
    val measureStep: Double
    var maxZoomScale = 0f

    /**
     * Processes one camera frame: finds the document quadrilateral, refines its sides and
     * corners and posts the result to the UI thread.
     */
    fun processFrame(image: Image) {
        try {
            val imgW = image.width
            val imgH = image.height
            imageWidth = imgW
            imageHeight = imgH
        } catch (e: Exception) {
            // The image is not closed on this path.
            return
        }
        if (saved_flash) {
            saved_flash = false
            resetCorners()
        }

        try {
            // A locked screen drops the frame. If the keyguard check throws, the frame is
            // processed as usual.
            if (this.keyguardManager.isKeyguardLocked) {
                image.close()
                return
            }
        } catch (e: Exception) {
        }

        val frameIndex = ++frameCounter

        if (fallbackActive) {
            // Full detection runs only on every exposureLimit-th frame and never while animating.
            // exposureLimit must be nonzero, because % 0 throws ArithmeticException.
            val runDetection = frameIndex % exposureLimit == 0 && !animating.get()
            if (runDetection) {
                val rgbaMat = yuvImageToMat(image)
                // Closing the image right after conversion returns its buffer to the ImageReader
                // before the slower contour work starts.
                image.close()
                if (rgbaMat.empty()) {
                    return
                }

                val smallMat = Mat()
                Imgproc.resize(rgbaMat, smallMat, Size(), scaleFactor, scaleFactor, Imgproc.INTER_AREA)
                rgbaMat.release()

                // clone() makes a deep copy. The unresized-by-detection pixels stay available for
                // analyzeCorners even if detectDocumentContour alters smallMat.
                val originalMat = smallMat.clone()

                val detection = detectDocumentContour(smallMat)
                val corners = detection.first
                val area = detection.second
                val contour = detection.third

                // An area of 0.0 marks a result that is not a fresh detection.
                val result: Triple<List<List<Point>>, Array<Point>?, Double>

                // Contours enclosing less than 1% of the scaled frame count as a miss. At 320×240,
                // that is under 768 px².
                if (contour == null || contour.empty() || area < smallMat.cols() * smallMat.rows() * 0.01) {
                    corners.release()

                    cameraState++
                    detectionTimestamp = null

                    // Fewer than 15 consecutive misses keep the previous sides and corners on
                    // screen. At 15 or more, the fallback outline is shown, and exposure is reset
                    // to 0.
                    if (cameraState < 15) {
                        originalMat.release()
                        result = Triple(detectedSides, lastCorners, 0.0)
                    } else {
                        hasDetection = true
                        try {
                            detectedPoints.clear()
                            applyExposure(0)
                            stopAnimation()
                        } catch (e: Exception) {
                        }
                        adjustZoom()
                        originalMat.release()
                        result = Triple(fallbackSides, fallbackCorners, 0.0)
                    }
                } else {
                    result = run detection@{
                        detectedPoints = arrayListOf(contour)

                        val rawCorners = contour.toList()
                        // Resampling spacing: 1/300 of the contour length.
                        val step = rawCorners.zipWithNext { a, b -> distance(a, b) }.sum() / 300

                        val contourPoints: List<Point> = if (rawCorners.isEmpty()) {
                            emptyList()
                        } else if (rawCorners.size > 4) {
                            // Resample the contour at evenly spaced points along its length.
                            val smoothed = mutableListOf<Point>()
                            smoothed.add(rawCorners[0])
                            val iterations = rawCorners.size
                            var accumulated = 0.0
                            var threshold = step
                            for (i in 1 until iterations) {
                                val prev = rawCorners[i - 1]
                                val curr = rawCorners[i]
                                val segLen = distance(prev, curr)
                                accumulated += segLen
                                // A long segment can cross several thresholds, so it emits several
                                // points. t is the fraction of the current segment at which the
                                // threshold falls. With step 4 and 10 units accumulated before a
                                // segment of length 10, thresholds 12, 16 and 20 give t = 0.2, 0.6
                                // and 1.0.
                                while (accumulated >= threshold) {
                                    val t = (threshold - (accumulated - segLen)) / segLen
                                    val x = prev.x + (curr.x - prev.x) * t
                                    val y = prev.y + (curr.y - prev.y) * t
                                    val newPoint = Point(x, y)
                                    smoothed.add(newPoint)
                                    threshold += step
                                }
                            }
                            if (smoothed.last() != rawCorners.last()) {
                                smoothed.add(rawCorners.last())
                            }
                            smoothed
                        } else {
                            rawCorners
                        }

                        // Split the contour into four consecutive runs, one per side.
                        val groupSize = contourPoints.size / 4
                        val groups = mutableListOf<List<Point>>()

                        for (i in 0 until 4) {
                            val s = i * groupSize
                            val e = (if (i == 3) contourPoints.size else (i + 1) * groupSize) - 1

                            var pts: List<Point>
                            if (s < e) {
                                pts = contourPoints.subList(s, e + 1)
                            } else {
                                val tail = contourPoints.subList(s, contourPoints.size)
                                val head = contourPoints.subList(0, e + 1)
                                pts = tail + head
                            }
                            // fitLine needs at least two points, so a short run is padded from its
                            // end indices.
                            if (pts.size < 2) {
                                pts = listOf(
                                    contourPoints[s],
                                    contourPoints[e % contourPoints.size]
                                )
                            }
                            groups.add(pts)
                        }

                        if (groups.any { it.size < 2 }) {
                            corners.release()
                            cameraState++
                            originalMat.release()
                            detectionTimestamp = null
                            if (cameraState < 15) {
                                return@detection Triple(detectedSides, lastCorners, 0.0)
                            }
                            hasDetection = true
                            detectedPoints.clear()
                            applyExposure(0)
                            stopAnimation()
                            adjustZoom()

                            return@detection Triple(fallbackSides, fallbackCorners, 0.0)
                        }

                        if (groups.size != 4) {
                            throw IllegalArgumentException("Ожидается 4 стороны, получено ${groups.size}")
                        }

                        val fittedSides = mutableListOf<Pair<Mat, List<Point>>>()
                        for (pts in groups) {
                            if (pts.size < 2) {
                                throw IllegalArgumentException("Сторона должна содержать хотя бы 2 точки")
                            }
                            val maxAngleRad = Math.toRadians(10.0)
                            if (pts.size < 2) {
                                throw IllegalArgumentException("Сторона должна содержать хотя бы 2 точки, получено ${pts.size}")
                            }

                            val chunks = pts.chunked(10)
                            val bestPair: Pair<Mat, List<Point>>
                            if (chunks.size == 1) {
                                val floatMat = MatOfPoint2f(*pts.toTypedArray())
                                val linePair = Mat(4, 1, CvType.CV_32F)
                                // For 2D points, fitLine writes (vx, vy, x0, y0), a unit direction
                                // and a point on the line.
                                Imgproc.fitLine(floatMat, linePair, Imgproc.DIST_L2, 0.0, 0.01, 0.01)
                                floatMat.release()
                                bestPair = Pair(linePair, pts)
                            } else {
                                // Direction angle of each chunk of the side.
                                val chunkAngles = chunks.mapNotNull { chunk ->
                                    if (chunk.size < 2) {
                                        null
                                    } else {
                                        val chunkMat = MatOfPoint2f(*chunk.toTypedArray())
                                        val chunkLine = Mat(4, 1, CvType.CV_32F)
                                        Imgproc.fitLine(chunkMat, chunkLine, Imgproc.DIST_L2, 0.0, 0.01, 0.01)
                                        val dx = chunkLine.get(0, 0)[0]
                                        // atan2 gives the chunk direction in (-π, π].
                                        val angle = atan2(chunkLine.get(1, 0)[0], dx)
                                        chunkMat.release()
                                        chunkLine.release()
                                        Pair(chunk, angle)
                                    }
                                }
                                if (chunkAngles.isEmpty()) {
                                    val floatMat = MatOfPoint2f(*pts.toTypedArray())
                                    val linePair = Mat(4, 1, CvType.CV_32F)
                                    Imgproc.fitLine(floatMat, linePair, Imgproc.DIST_L2, 0.0, 0.01, 0.01)
                                    floatMat.release()
                                    bestPair = Pair(linePair, pts)
                                } else {
                                    // Keep the chunks whose angle is close to the most common angle bucket.
                                    val angles = chunkAngles.map { it.second }
                                    // Angles are bucketed in 10° steps (round(angle /
                                    // maxAngleRad)), and the largest bucket wins. For chunk angles
                                    // 0.02, 0.03 and 0.5 rad, the buckets are 0, 0 and 3. The mean
                                    // is 0.025, so the 0.5 chunk is dropped by the filter below.
                                    val dominantAngles = angles
                                        .groupBy { Math.round(it / maxAngleRad).toInt() }
                                        .maxByOrNull { it.value.size }
                                        ?.value ?: angles
                                    val meanAngle = dominantAngles.average()
                                    val alignedChunks = chunkAngles
                                        .filter { abs(it.second - meanAngle) < maxAngleRad }
                                        .map { it.first }
                                    val sideLength = pts.zipWithNext { a, b -> distance(a, b) }.sum()
                                    val alignedLength = alignedChunks.flatten().distinct()
                                        .zipWithNext { a, b -> distance(a, b) }.sum()
                                    // The aligned chunks replace the whole side only if their
                                    // polyline covers at least 20% of the side length. Otherwise a
                                    // few consistent chunks could dictate the line.
                                    if (alignedLength / sideLength >= 0.2) {
                                        val alignedPoints = alignedChunks.flatten().distinct().toTypedArray()
                                        val floatMat = MatOfPoint2f(*alignedPoints)
                                        val linePair = Mat(4, 1, CvType.CV_32F)
                                        Imgproc.fitLine(floatMat, linePair, Imgproc.DIST_L2, 0.0, 0.01, 0.01)
                                        floatMat.release()
                                        bestPair = Pair(linePair, alignedPoints.toList())
                                    } else {
                                        val floatMat = MatOfPoint2f(*pts.toTypedArray())
                                        val linePair = Mat(4, 1, CvType.CV_32F)
                                        Imgproc.fitLine(floatMat, linePair, Imgproc.DIST_L2, 0.0, 0.01, 0.01)
                                        floatMat.release()
                                        bestPair = Pair(linePair, pts)
                                    }
                                }
                            }
                            fittedSides.add(bestPair)
                        }

                        val uniquePointLists = fittedSides.map { it.second }
                        val uniqueFittedPairs = fittedSides.map { it.first }

                        // Corner i joins side i and side i + 1, so corner 0 ends side 0 and starts
                        // side 1. intersectionOf is used when lineIntersection yields null.
                        val initialCorners = Array(4) { i ->
                            val line1 = uniqueFittedPairs[i]
                            val line2 = uniqueFittedPairs[(i + 1) % 4]
                            lineIntersection(line1, line2)
                                ?: intersectionOf(uniquePointLists[i], uniquePointLists[(i + 1) % 4], line1, line2)
                        }

                        // Keep only the side points lying inside the quadrilateral (ray casting).
                        val clippedGroups = mutableListOf<List<Point>>()

                        for ((index, pts) in uniquePointLists.withIndex()) {
                            val clippedPts = mutableListOf<Point>()
                            for (point in pts) {
                                var inside = false
                                for (i in 0 until 4) {
                                    val a = initialCorners[i]
                                    val b = initialCorners[(i + 1) % 4]
                                    // The division runs only when the y test has passed, so a and
                                    // b lie on opposite sides of point.y and b.y - a.y is never
                                    // zero. Each crossing to the right of the point flips inside
                                    // (even-odd rule).
                                    if (((a.y > point.y) != (b.y > point.y)) &&
                                        (point.x < (point.y - a.y) * (b.x - a.x) / (b.y - a.y) + a.x)
                                    ) {
                                        inside = !inside
                                    }
                                }
                                if (inside) {
                                    clippedPts.add(point)
                                }
                            }
                            // With fewer than two points inside, fitLine could not refit the side.
                            // The side falls back to its corner-to-corner segment, or to its first
                            // inside point and end corner.
                            if (clippedPts.size < 2) {
                                val cornerStart = initialCorners[index]
                                val cornerEnd = initialCorners[(index + 1) % 4]
                                clippedGroups.add(
                                    if (clippedPts.isEmpty()) listOf(cornerStart, cornerEnd)
                                    else listOf(clippedPts[0], cornerEnd)
                                )
                            } else {
                                clippedGroups.add(clippedPts)
                            }
                        }

                        val finalFitted = clippedGroups.map { pts ->
                            val float4 = MatOfPoint2f(*pts.toTypedArray())
                            val linePair = Mat(4, 1, CvType.CV_32F)
                            Imgproc.fitLine(float4, linePair, Imgproc.DIST_L2, 0.0, 0.01, 0.01)
                            float4.release()
                            linePair
                        }

                        val refinedCorners = Array(4) { i ->
                            val line1 = finalFitted[i]
                            val line2 = finalFitted[(i + 1) % 4]
                            lineIntersection(line1, line2)
                                ?: intersectionOf(clippedGroups[i], clippedGroups[(i + 1) % 4], line1, line2)
                        }

                        val orderedCorners = applyTransform(this, refinedCorners)

                        // For each edge pick the side whose end points match the corners, else a straight segment.
                        val segments = mutableListOf<List<Point>>()
                        for (i in 0 until 4) {
                            val corner1 = orderedCorners[i]
                            val corner2 = orderedCorners[(i + 1) % 4]
                            // A side is reused only if its first and last points lie within 10 px
                            // of this edge's corners, in scaled-frame coordinates. Otherwise the
                            // edge is drawn straight.
                            val matchedGroup = clippedGroups.firstOrNull { group ->
                                val start = group.firstOrNull() ?: Point(0.0, 0.0)
                                val end = group.lastOrNull()
                                distance(start, corner1) < 10.0 &&
                                    distance(end ?: Point(0.0, 0.0), corner2) < 10.0
                            }
                            segments.add(matchedGroup ?: listOf(corner1, corner2))
                        }
                        detectedSides = segments.toList()

                        // The fitted line Mats are no longer needed once the corners exist.
                        for (pair in uniqueFittedPairs) pair.release()
                        for (pair in finalFitted) pair.release()

                        val sides = detectedSides
                        if (!isValidQuad(orderedCorners)) {
                            corners.release()
                            cameraState++
                            originalMat.release()
                            detectionTimestamp = null
                            if (cameraState < 15) {
                                return@detection Triple(detectedSides, lastCorners, 0.0)
                            }
                            hasDetection = true
                            detectedPoints.clear()
                            applyExposure(0)
                            stopAnimation()
                            adjustZoom()

                            return@detection Triple(fallbackSides, fallbackCorners, 0.0)
                        }

                        hasDetection = false
                        // Separate copies keep lastCorners independent of the array returned in
                        // the result.
                        lastCorners = orderedCorners.copyOf()
                        val cornersCopy = orderedCorners.copyOf()

                        cameraState = 0
                        corners.release()
                        if (!lastCorners.isNullOrEmpty()) {
                            val history: ArrayList<Point>? = cornerHistory
                            if (history != null && history.size > 0) {
                                try {
                                    // Failures in tracking or exposure are swallowed, so the
                                    // detected quadrilateral is still posted.
                                    onCornersTracked()

                                    // frameCounter counts every frame, but this code runs only on
                                    // frames divisible by exposureLimit. Analysis therefore
                                    // happens on multiples of both: with exposureLimit 3, that is
                                    // frames 12, 24 and so on.
                                    if (frameCounter % 4 == 0) {
                                        cameraCallback = analyzeCorners(lastCorners, originalMat)
                                    }

                                    originalMat.release()

                                    // Step the exposure index towards the target brightness.
                                    if (frameCounter % 14 == 0) {
                                        val metrics = cameraCallback
                                        if (metrics != null && metrics.brightness > 0.0) {
                                            val brightness = metrics.brightness
                                            val divisor = measureStep / 3
                                            // The result truncates toward zero, so a gap smaller
                                            // than one divisor changes nothing. With brightness
                                            // 140, maxAngle 120 and measureStep 30, the divisor is
                                            // 10 and delta is 2, so the index drops by 2. A frame
                                            // brighter than maxAngle lowers the index.
                                            val delta = ((brightness - maxAngle) / divisor).toInt()

                                            if (abs(delta) > 0) {
                                                var newIndex = exposureIndex
                                                newIndex -= delta
                                                // Without a known range, newIndex is passed through
                                                // unclamped.
                                                val minIndex = exposureCompensationRange?.lower ?: Int.MIN_VALUE
                                                val maxIndex = exposureCompensationRange?.upper ?: Int.MAX_VALUE
                                                val clamped = newIndex.coerceIn(minIndex, maxIndex)
                                                applyExposure(clamped)
                                            }
                                        }
                                    }

                                    // isProcessing is true only when exposureIndex is above 5.
                                    isProcessing = exposureIndex > 5
                                } catch (e: Exception) {
                                }
                            }
                        }

                        Triple(sides, orderedCorners, area)
                    }
                }

                val (resultSides, resultCorners, resultArea) = result
                smallMat.release()
                if (resultArea != 0.0) {
                    isValidQuad(resultCorners)
                }
                // Mode 1 marks results from the detection path. The fallback path below posts with
                // mode 0.
                uiHandler.post(DetectionPoster(this, resultSides, resultCorners, resultArea, 1))

                return
            } else {
                image.close()
                return
            }
        }

        // With detection inactive, every frame is treated as "no detection". The fallback outline
        // is posted on each exposureLimit-th frame.
        image.close()
        cameraState = 0
        hasDetection = true
        if (frameCounter % exposureLimit == 0) {
            val latestPoints = fallbackSides
            val cornersForPoster = fallbackCorners
            uiHandler.post(DetectionPoster(this, latestPoints, cornersForPoster, 0.0, 0))
        }
    }
}
