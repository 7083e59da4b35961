package com.landaren.scanner

import android.animation.AnimatorSet
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.SurfaceTexture
import android.os.Build
import android.os.Handler
import android.util.Size
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.widget.ImageView
import android.widget.ScrollView
import base.BaseActivity
import kotlin.math.abs
import kotlin.math.min
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.imgproc.Imgproc

class CameraActivity : BaseActivity() {

    lateinit var textureView: TextureView
    lateinit var scrollView: ScrollView
    lateinit var scanImageView: ImageView
    lateinit var uiHandler: Handler
    lateinit var scaleGestureDetector: ScaleGestureDetector
    var cornerPoints: Array<PointF> = Array(4) { PointF() }
    var availableItems: List<List<Point>> = emptyList()
    lateinit var animatorSet: AnimatorSet

    var focusDistance = 0f
    var offsetY = 0f
    var minTranslateX = 0f
    var maxTranslateX = 0f
    var minTranslateY = 0f
    var maxTranslateY = 0f
    var imageWidth = 0
    var imageHeight = 0
    var fitScale = 1f
    var baseScale = 1f
    var cameraZoom: Float = 1f
    val scaleFactor: Double = 0.5
    val previewSize = Size(1920, 1080)
    var frameMat: Mat? = null
    var contours = ArrayList<MatOfPoint>()
    var lastFrameTime = 0L
    val frameIntervalMillis = 1000L
    var cornerHistory = ArrayList<MatOfPoint>()
    val lock = Any()

    fun adjustZoom() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Node corners
            if (cornerHistory.isNotEmpty()) {
                // Shadows the field with every contour point flattened into one list, so the
                // bounds below cover all remembered node outlines together.
                val cornerHistory = cornerHistory.flatMap { mat -> mat.toList() }
                val minX = cornerHistory.minOf { it.x }
                val maxX = cornerHistory.maxOf { it.x }
                val minY = cornerHistory.minOf { it.y }
                val maxY = cornerHistory.maxOf { it.y }
                val nodeWidth = maxX - minX
                val nodeHeight = maxY - minY

                val mesWidth = previewSize.width.toDouble()
                val mesHeight = previewSize.height.toDouble()
                // Leaves a 2% margin on each side, giving 0.96 of the frame. Example: nodes
                // 800x400 in 1920x1080 give min(2.304, 2.592) * 1.07 ≈ 2.47.
                val targetRatio = 1 - (0.02 * 2)
                // Zoom that fits the nodes into the frame, with a small buffer, limited to 1..6
                val scale: Float =
                    if (nodeWidth > 0 && nodeHeight > 0)
                        ((min(mesWidth * targetRatio / nodeWidth, mesHeight * targetRatio / nodeHeight)).toFloat() * 1.07f)
                            .coerceIn(1f, 6f)
                    else 1f

                // A positive difference means the camera is zoomed in further than the fit needs.
                // A difference within 0.15 leaves the zoom unchanged, so small jitter in the
                // bounds does not move it.
                val diffScale = cameraZoom - scale
                if (abs(diffScale) > 0.15f) {
                    var target =
                        if (diffScale > 0f) {
                            if (abs(diffScale) < 0.10f) 0.01f else 0.03f
                        } else {
                            if (abs(diffScale) < 0.10f) -0.01f else -0.03f
                        }
                    // When zooming in, nodes already inside a 2% frame margin force a step out
                    // instead, so they never get pushed off the edge.
                    if(diffScale<0f) {
                        val w = previewSize.width.toDouble()
                        val h = previewSize.height.toDouble()
                        when {
                            // Nodes reach the frame margin: zoom out instead
                            minX < w * 0.02 -> {
                                target = 0.03f
                            }

                            maxX > (w * (1 - 0.02)) -> {
                                target = 0.03f
                            }

                            minY < h * 0.02 -> {
                                target = 0.03f
                            }

                            maxY > (h * (1 - 0.02)) -> {
                                target = 0.03f
                            }
                        }
                    }

                    // A positive target lowers the zoom and a negative one raises it. It moves at
                    // most 0.03 per call, so the zoom creeps toward the fit over many frames.
                    val computedTargetZoom = cameraZoom - target

                    if (target != 0f) {
                        // The new value is computed from the zoom read now but assigned on the UI
                        // thread, where updatePreview runs.
                        uiHandler.post {
                            cameraZoom = computedTargetZoom
                            updatePreview()
                        }
                    }

                }
            }
        }
    }

    fun attachSurfaceListener() {
        if (!textureView.isAvailable) {
            textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(
                    surface: SurfaceTexture,
                    width: Int,
                    height: Int
                ) {
                }

                override fun onSurfaceTextureSizeChanged(
                    surface: SurfaceTexture,
                    width: Int,
                    height: Int
                ) {
                }

                // Returning true lets the TextureView release the SurfaceTexture itself.
                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true
                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
            }
        }
    }

    fun postUiUpdate() {
        uiHandler.post {
            updateDetection(
                availableItems,
                cornerPoints.map { p -> Point(p.x.toDouble(), p.y.toDouble()) }.toTypedArray(),
                ArrayList()
            )
        }
    }

    fun processDetectedQuad() {

        // Gather mapping constants
        val inverseScale = 1f / scaleFactor.toFloat()
        // Detection points are at scaleFactor of the image size. Example: scaleFactor 0.5 and
        // imageWidth 1280 give x=100 → 100 * 2 * 1.5 = 300 preview pixels.
        val scaleX = previewSize.width.toFloat() / imageWidth
        val scaleY = previewSize.height.toFloat() / imageHeight

        // Up-scale detection coordinates to preview coordinates for the overlay
        fun mapQuadPoint(p: Point) = Point(
            p.x * inverseScale * scaleX,
            p.y * inverseScale * scaleY
        )

        // Exactly four edges are needed. Otherwise the outline is rebuilt from the four corner
        // points, closing the quad from the last corner back to the first.
        if (availableItems.isEmpty() || availableItems.size != 4) {
            // No detected edges: draw the quad straight from the corner points
            val list: List<Point> = cornerPoints.map { p -> Point(p.x.toDouble(), p.y.toDouble()) }
            updateDetection(
                listOf(
                    listOf(list[0], list[1]),
                    listOf(list[1], list[2]),
                    listOf(list[2], list[3]),
                    listOf(list[3], list[0])
                ),
                list.toTypedArray(),
                ArrayList()
            )
            return
        }

        val edgeLines: List<List<Point>> =
            availableItems.map { edge -> edge.map(::mapQuadPoint) }

        // Convert corner points to OpenCV points
        val cornerPx: Array<Point> = cornerPoints
            .map { p -> Point(p.x.toDouble(), p.y.toDouble()) }
            .toTypedArray()

        // Map node outlines to preview coordinates
        val mappedNodeOutlines: ArrayList<MatOfPoint> =
            if (contours.isNotEmpty()) {
                contours.map { mat: MatOfPoint ->
                    val contour = mat.toList()
                    val mapped = contour.map(::mapQuadPoint).toTypedArray()
                    MatOfPoint(*mapped)
                }.toCollection(ArrayList())
            } else {
                ArrayList()
            }

        if (
            contours.isNotEmpty()
            && isValidQuad(cornerPx)
        ) {

            // Compute quad center
            var sum = Point(0.0, 0.0)
            for (p in cornerPx) sum = Point(sum.x + p.x, sum.y + p.y)
            val center = Point(sum.x / cornerPx.size, sum.y / cornerPx.size)


            // Create inner (0.5x) and outer (1.5x) copies of the quad around its center
            val scales = listOf(0.5, 1.5)
            val (innerQuad, outerQuad) = scales.map { scale ->
                MatOfPoint2f(*cornerPx.map { p ->
                    Point(
                        center.x + (p.x - center.x) * scale,
                        center.y + (p.y - center.y) * scale
                    )
                }.toTypedArray())
            }

            // Keep only contours lying wholly between the inner and the outer quad

            val tempNodeOutlines = ArrayList<MatOfPoint>()
            // pointPolygonTest without distance returns +1 inside, 0 on the edge and -1 outside. A
            // contour is kept only if no point touches the inner quad and none leaves the outer
            // one.
            mappedNodeOutlines.forEach { contourMat: MatOfPoint ->
                val contourPoints = contourMat.toList()
                val insideRing = contourPoints.none { point ->
                    Imgproc.pointPolygonTest(innerQuad, point, false) >= 0 ||
                            Imgproc.pointPolygonTest(outerQuad, point, false) < 0
                }

                if (insideRing) {
                    val filteredMat =
                        MatOfPoint(*contourPoints.toTypedArray())
                    tempNodeOutlines.add(filteredMat)
                }
                // The mapped mats are released here after their points are copied. The list is
                // cleared below so they are not passed on.
                contourMat.release()
            }

            val currentTime = System.currentTimeMillis()
            // History older than one second is dropped, so stale outlines are not reused.
            if (currentTime - lastFrameTime > 1000) {
                cornerHistory.forEach { it.release() }
                cornerHistory.clear()
            }

            // Update history and merge with temporary outlines
            if (tempNodeOutlines.isNotEmpty()) {
                // Release previous cornerHistory
                cornerHistory.forEach { it.release() }
                // The history holds its own copies, so releasing it later does not touch the
                // outlines handed to updateDetection.
                cornerHistory = tempNodeOutlines.map {
                    MatOfPoint(*it.toArray())
                }.toCollection(ArrayList())

                // Update timestamp
                lastFrameTime = currentTime
            } else if (cornerHistory.isNotEmpty()) {
                // Valid detection but no usable contours: use previous values
                tempNodeOutlines += cornerHistory.map {
                    // Copies are reused so that the history stays owned by this activity.
                    MatOfPoint(*it.toArray())
                }
            }
            mappedNodeOutlines.clear()
            mappedNodeOutlines.addAll(tempNodeOutlines)

            // Release temporary quad matrices to free memory
            listOf(innerQuad, outerQuad).forEach { it.release() }
        }

        updateDetection(
            edgeLines,
            cornerPx,
            mappedNodeOutlines
        )
    }

    fun updateImageTransform() {
        val d = scanImageView.drawable ?: return
        val w = d.intrinsicWidth * fitScale
        val h = d.intrinsicHeight * fitScale
        val sw = scrollView.width.toFloat()
        val sh = scrollView.height.toFloat()
        // A wider image may pan from right-aligned (sw - w) to left-aligned (0). Example: w=1500,
        // sw=1000 gives -500..0. A narrower one is fixed at the centre.
        if (w > sw) {
            minTranslateX = sw - w
            maxTranslateX = 0f
        } else {
            minTranslateX = (sw - w) / 2f
            maxTranslateX = minTranslateX
        }
        if (h > sh) {
            minTranslateY = sh - h
            maxTranslateY = 0f
        } else {
            minTranslateY = (sh - h) / 2f
            maxTranslateY = minTranslateY
        }
        // Clamps the stored pan so that, after a size change, the image never leaves a gap at an
        // edge.
        focusDistance = focusDistance.coerceIn(minTranslateX, maxTranslateX)
        offsetY = offsetY.coerceIn(minTranslateY, maxTranslateY)
        scanImageView.imageMatrix = Matrix().apply {
            setScale(fitScale, fitScale)
            postTranslate(focusDistance, offsetY)
        }
        // The view is sized to the scroll view, so the translation limits above match what is
        // visible.
        scanImageView.layoutParams = scanImageView.layoutParams.apply {
            width = scrollView.width
            height = scrollView.height
        }
    }
}
