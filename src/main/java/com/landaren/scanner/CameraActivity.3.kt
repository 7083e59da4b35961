package com.landaren.scanner

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.os.Build
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import app.scanner.BorderScanTask
import app.scanner.StabilityState
import app.scanner.TextStyler
import base.BaseActivity
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvException
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

class CameraActivity :
    BaseActivity() {

    lateinit var scanImageView: ImageView
    lateinit var overlayImageView: ImageView
    lateinit var circleButton: ImageView

    lateinit var resultView: LinearLayout

    val cropSettings: StabilityState
    /**
     * Milliseconds of continuous readiness before a capture starts.
     */
    val debounceDelay: Long

    val lock: AtomicBoolean

    var animatorSet: AnimatorSet? = null
    var hasDetection = false
    var isToastShown = false
    var cameraZoom = 1f
    var focusDistance = 0f
    var offsetY = 0f
    var fitScale = 1f
    var baseScale = 1f
    var cameraState2 = 0

    var frameMat: Mat? = null
    var overlayBitmap: Bitmap? = null

    lateinit var customToast: TextStyler

    /**
     * Start time of the current ready streak, null when no streak is running.
     */
    var lastTimestamp: Long? = null
    lateinit var horizontalScrollView: HorizontalScrollView
    lateinit var scrollView: ScrollView

    /**
     * Runs once per frame. It tracks corner and zoom stability, drives the pulse and the timed
     * capture, and redraws the outline overlay. It does nothing unless frameMat is non-empty and
     * both point sets have exactly four entries.
     */
    fun updateDetection(
        docPoints: List<Point>,
        detectedCorners: Array<Point>,
        allContours: ArrayList<MatOfPoint?>
    ) {
        val drawingMat = frameMat
        if (
            drawingMat == null ||
            drawingMat.width() == 0 ||
            drawingMat.height() == 0 ||
            docPoints.size != 4 ||
            detectedCorners.size != 4
        ) {
            return
        }

        // Corners count as stable once they keep moving only slightly (at most 15 px) for enough frames
        val state = cropSettings
        var isStable: Boolean
        if (detectedCorners.size != 4) {
            state.lastPoints = null
            state.stableFrames = 10
            isStable = false
        } else if (state.lastPoints != null) {
            var allMoved = true
            var withinRange = true
            for (i in 0 until 4) {
                val current = detectedCorners[i]
                val previous = state.lastPoints!![i]
                val dx = current.x - previous.x
                val dy = current.y - previous.y
                val dist = sqrt(dy * dy + dx * dx)
                if (dist <= 0.1) {
                    allMoved = false
                }
                if (dist > 15.0) {
                    withinRange = false
                    break
                }
            }
            // A frame only counts down when every corner moved by more than 0.1 px and none by
            // more than 15 px. If some corner moved 0.1 px or less, the count is held. One jump
            // over 15 px restarts it at 10. So ten qualifying frames after the first are needed,
            // and the count can go below zero.
            if (withinRange && allMoved) {
                state.stableFrames--
            } else if (!withinRange) {
                state.stableFrames = 10
            }
            state.lastPoints = detectedCorners.map { Point(it.x, it.y) }.toTypedArray()
            isStable = state.stableFrames <= 0
        } else {
            state.lastPoints = detectedCorners.map { Point(it.x, it.y) }.toTypedArray()
            state.stableFrames = 10
            isStable = false
        }

        // While lock is held no frame counts as stable, which also stops the zoom check, the pulse
        // and the capture timer.
        isStable = isStable && !lock.get()

        var isZoomStable = false
        if (isStable) {
            if (isToastShown) {
                customToast.dismissToast()
            }

            // Zoom must stay within 1x..5x and unchanged for enough frames
            val zoom = cameraZoom
            isZoomStable = try {
                // Below API 30 zoom is not checked and counts as stable. Only frames that already
                // passed the corner check reach here, so the 100 unchanged frames are counted
                // among stable frames only. A zoom change over 0.01 restarts the count, and the
                // count stops at zero.
                if (Build.VERSION.SDK_INT >= 30) {
                    if (zoom < 1f || zoom > 5f) {
                        state.lastZoom = 1f
                        state.zoomStableFrames = 100
                        false
                    } else {
                        if (abs(state.lastZoom - zoom) <= 0.01) {
                            if (state.zoomStableFrames > 0) {
                                state.zoomStableFrames--
                            }
                        } else {
                            state.zoomStableFrames = 100
                        }
                        state.lastZoom = zoom
                        state.zoomStableFrames <= 0
                    }
                } else {
                    true
                }
            } catch (e: Exception) {
                false
            }
        }

        val canAutoCapture = isStable && isZoomStable

        if (canAutoCapture && !hasDetection) {
            customToast.dismissToast()

            // The pulse animation is built once and reused; later detections only restart it.
            if (animatorSet == null) {

                val scaleAnimator = ValueAnimator.ofFloat(1f, 1.5f)
                scaleAnimator.setDuration(500)
                scaleAnimator.setRepeatCount(ValueAnimator.INFINITE)
                scaleAnimator.setRepeatMode(ValueAnimator.REVERSE)
                scaleAnimator.addUpdateListener {
                    circleButton.scaleX = it.animatedValue as Float
                    circleButton.scaleY = it.animatedValue as Float
                }

                val scaleX =
                    ObjectAnimator.ofFloat(
                        circleButton,
                        "scaleX",
                        1f,
                        1.1f
                    )

                scaleX.setDuration(500)
                scaleX.setRepeatCount(ValueAnimator.INFINITE)
                scaleX.setRepeatMode(ValueAnimator.REVERSE)

                val scaleY =
                    ObjectAnimator.ofFloat(
                        circleButton,
                        "scaleY",
                        1f,
                        1.1f
                    )

                scaleY.setDuration(500)
                scaleY.setRepeatCount(ValueAnimator.INFINITE)
                scaleY.setRepeatMode(ValueAnimator.REVERSE)
                val set = AnimatorSet()
                set.playTogether(scaleAnimator, scaleX, scaleY)

                animatorSet = set
            }
            circleButton.clearColorFilter()
            animatorSet?.start()
            hasDetection = true
        } else if (!canAutoCapture && hasDetection) {
            postUiUpdate()
        }

        if (canAutoCapture) {
            if (lastTimestamp == null) {
                lastTimestamp = System.currentTimeMillis()
            } else {
                val detectionDuration =
                    System.currentTimeMillis() - lastTimestamp!!

                // After a capture attempt the timestamp is cleared, so the next one needs another
                // full debounceDelay of uninterrupted ready frames. Capture is skipped while lock
                // is held or the result view is shown, but the timer is still cleared.
                if (detectionDuration >= debounceDelay) {
                    postUiUpdate()
                    if (!this.lock.get()) {
                        if (resultView.visibility != View.VISIBLE) {
                            startCapture()
                        }
                    }

                    this.lastTimestamp = null
                }
            }
        } else {
            lastTimestamp = null
        }

        // Clear to fully transparent so only this frame's outline shows over the preview.
        drawingMat.setTo(Scalar(0.0, 0.0, 0.0, 0.0))

        // Each edge gets its corner plus four evenly spaced points towards the next corner
        val polyPoints = ArrayList<Point>()
        var corner = 0
        while (corner < 4) {
            val start = detectedCorners[corner]
            corner++
            val end = detectedCorners[corner % 4]
            polyPoints.add(start)
            // Five points per edge for four edges, 20 in all. An edge from (0,0) to (100,0) yields
            // (0,0), (20,0), (40,0), (60,0) and (80,0). The end corner is added by the next edge,
            // and corner % 4 closes the last edge back to the first corner.
            for (step in 1 until 5) {
                val t = step.toDouble() / 5
                val x = (end.x - start.x) * t + start.x
                val y = (end.y - start.y) * t + start.y
                polyPoints.add(Point(x, y))
            }
        }

        // Pull the in-between points towards the nearest point of the first contour, at most 5 px
        val snappedPoints = polyPoints.mapIndexed { index, polyPoint ->
            var point = polyPoint
            // Indices 0, 5, 10 and 15 are the corners themselves. They are never moved, only the
            // points between them.
            if (index % 5 != 0) {
                var minDist = Double.MAX_VALUE
                var nearest: Point? = null
                if (allContours.isNotEmpty() && allContours[0] != null && allContours[0]!!.rows() > 0) {
                    val contourPoints = allContours[0]!!.toList()
                    for (candidate in contourPoints) {
                        val dx = candidate.x - point.x
                        val dy = candidate.y - point.y
                        val dist = sqrt(dy * dy + dx * dx)
                        if (dist < minDist) {
                            minDist = dist
                            nearest = candidate
                        }
                    }
                }
                // Points within 3 px of the contour stay put. Beyond that the pull ramps in: at 4
                // px the factor is 0.5 and the point moves 2 px. From 5 px on it moves the full
                // distance, capped at 5 px, so a point 10 px away moves only 5 px towards it.
                if (nearest != null && minDist > 3.0) {
                    val factor = min((minDist - 3.0) / 2.0, 1.0)
                    val dx = (nearest.x - point.x) * factor
                    val dy = (nearest.y - point.y) * factor
                    val length = sqrt(dy * dy + dx * dx)
                    point = if (length > 5.0) {
                        val scale = 5.0 / length
                        Point(dx * scale + point.x, dy * scale + point.y)
                    } else {
                        Point(point.x + dx, point.y + dy)
                    }
                }
            }
            point
        }

        val edgeContour =
            MatOfPoint(*snappedPoints.toTypedArray())

        val contourList =
            arrayListOf(edgeContour)

        try {
            // Contour index -1 draws every contour in the list, here the single outline, 3 px
            // thick and anti-aliased. The fourth colour value makes it opaque.
            Imgproc.drawContours(
                drawingMat,
                contourList,
                -1,
                Scalar(98.0, 210.0, 178.0, 255.0),
                3,
                Imgproc.LINE_AA
            )
        } catch (e: CvException) {
            // On a drawing failure the image view keeps the previous overlay.
            return
        }
        edgeContour.release()

        try {

            val rotatedMat = Mat()
            // Values other than 90, 180 and 270 leave the overlay unrotated.
            when (cameraState2) {
                90 ->
                    Core.rotate(
                        drawingMat,
                        rotatedMat,
                        Core.ROTATE_90_CLOCKWISE
                    )

                180 ->
                    Core.rotate(
                        drawingMat,
                        rotatedMat,
                        Core.ROTATE_180
                    )

                270 ->
                    Core.rotate(
                        drawingMat,
                        rotatedMat,
                        Core.ROTATE_90_COUNTERCLOCKWISE
                    )

                else ->
                    drawingMat.copyTo(rotatedMat)
            }

            // The bitmap is allocated once from the first rotated size and then reused, so later
            // frames must rotate to the same width and height for matToBitmap to accept it.
            if (overlayBitmap == null) {
                overlayBitmap = Bitmap.createBitmap(
                    rotatedMat.cols(),
                    rotatedMat.rows(),
                    Bitmap.Config.ARGB_8888
                )
            }

            Utils.matToBitmap(rotatedMat, overlayBitmap!!)
            rotatedMat.release()

            overlayImageView.setImageBitmap(overlayBitmap)
        } catch (e: CvException) {
        }
    }

    fun dpToPx(dp: Int): Int {
        // 16 dp at density 2.75 gives 44 px after rounding.
        return (dp * this.resources.displayMetrics.density).roundToInt()
    }

    fun fitImageToScroll() {

        // With no drawable there is nothing to fit and no retry is scheduled.
        val drawable =
            scanImageView.getDrawable() ?: return

        val viewWidth = scrollView.getWidth().toFloat()
        val viewHeight = scrollView.getHeight().toFloat()

        if (
            viewWidth > 0f &&
            viewHeight > 0f &&
            drawable.intrinsicWidth > 0 &&
            drawable.intrinsicHeight > 0
        ) {
            // The smaller ratio fits the whole image inside the view. A 1080x1920 view with a
            // 2000x3000 image gives scale 0.54 and a 1080x1620 image. That puts focusDistance at 0
            // and offsetY at 150, centring it vertically.
            val scale = Math.min(
                viewWidth / drawable.intrinsicWidth,
                viewHeight / drawable.intrinsicHeight
            )

            baseScale = scale
            fitScale = baseScale

            focusDistance =
                (viewWidth - drawable.intrinsicWidth * baseScale) / 2f
            offsetY =
                (viewHeight - drawable.intrinsicHeight * baseScale) / 2f

            horizontalScrollView.scrollTo(0, 0)
            scrollView.scrollTo(0, 0)

            updateImageTransform()
            return
        }

        // Sizes are not known yet; try again after layout
        scanImageView.post { fitImageToScroll() }
    }


    companion object {

        // Lines are given as (vx, vy, x0, y0), as produced by fitLine
        fun lineIntersection(
            line1: Mat, line2: Mat
        ): Point? {

            // Reads rows 0 to 3 of column 0, so each Mat must be a 4x1 column.
            val vx1 = line1.get(0, 0)[0]
            val vy1 = line1.get(1, 0)[0]
            val x1 = line1.get(2, 0)[0]
            val y1 = line1.get(3, 0)[0]

            val vx2 = line2.get(0, 0)[0]
            val vy2 = line2.get(1, 0)[0]
            val x2 = line2.get(2, 0)[0]
            val y2 = line2.get(3, 0)[0]

            val det = vx1 * vy2 - vy1 * vx2
            // Parallel or nearly parallel directions have no usable intersection.
            if (abs(det) < 1e-10) return null

            val dx = x2 - x1
            val dy = y2 - y1
            val t = (dx * vy2 - dy * vx2) / det

            return Point(
                x1 + t * vx1,
                y1 + t * vy1
            )
        }

        // Counts dark pixels on the middle row of the region, clipped to the image
        fun hasDarkRun(
            imageWidth: Int,
            imageHeight: Int,
            frame: Mat,
            darknessThreshold: Double,
            runRequired: Int,
            startX: Int,
            startY: Int,
            roiWidth: Int,
            roiHeight: Int
        ): Boolean {

            // Width and height are clipped so the region never runs past the right or bottom of
            // the image. A region starting at or beyond that edge is empty and gives false.
            val safeW = min(roiWidth, imageWidth - startX)
            val safeH = min(roiHeight, imageHeight - startY)

            val roiRect = Rect(startX, startY, safeW, safeH)

            if (roiRect.width <= 0 || roiRect.height <= 0)
                return false

            val roiMat = frame.submat(roiRect)

            // The middle row of a region 7 rows high is row 3. Only the first channel is compared
            // with the threshold.
            val midRow = roiMat.row(roiMat.rows() / 2)

            var streak = 0

            // streak is never reset on a light pixel, so the dark pixels need not be adjacent. The
            // method returns true once the total on the row reaches runRequired. With no dark
            // pixel it returns false even when runRequired is zero or less.
            for (i in 0 until midRow.cols()) {

                val value = midRow.get(0, i)[0]

                if (value < darknessThreshold) {

                    streak++

                    if (streak >= runRequired) {

                        roiMat.release()

                        return true
                    }
                }
            }

            roiMat.release()

            return false
        }

        fun distance(p1: Point, p2: Point): Double {
            return sqrt(
                (p1.x - p2.x).pow(2) +
                        (p1.y - p2.y).pow(2)
            )
        }

        fun applyVignette2(
            inputFrame: Mat,
            edgeThickness: Int,
            peripherySize: Int
        ) {

            val w = inputFrame.cols()
            val h = inputFrame.rows()

            // Bands from opposite sides can reach at most the middle; a 640x480 frame caps both at
            // 240 px.
            val maxEdgeThickness =
                min(w, h) / 2
            val safeEdgeBlur =
                if (edgeThickness > maxEdgeThickness) {
                    maxEdgeThickness
                } else {
                    edgeThickness
                }

            val maxPeripheryThickness =
                min(w, h) / 2
            val safePeripheryBlur =
                if (peripherySize > maxPeripheryThickness) {
                    maxPeripheryThickness
                } else {
                    peripherySize
                }

            // With both sizes zero or less the frame is returned exactly as it came in.
            if (safeEdgeBlur <= 0 && safePeripheryBlur <= 0) {
                return
            }

            val frameDiffs = ArrayList<Mat>()
            val workFrame = Mat()

            Imgproc.cvtColor(
                inputFrame,
                workFrame,
                Imgproc.COLOR_RGB2HSV
            )
            Core.split(
                workFrame,
                frameDiffs
            )

            val ocrMask = Mat(
                inputFrame.size(),
                CvType.CV_8UC1,
                Scalar(0.0)
            )
            val peripheryMask = Mat(
                inputFrame.size(),
                CvType.CV_8UC1,
                Scalar(0.0)
            )
            val valueChannel = frameDiffs[2]
            val temp = Mat()

            valueChannel.convertTo(
                temp,
                CvType.CV_32F
            )

            var needsBlur = false

            if (safeEdgeBlur > 0 || safePeripheryBlur > 0) {
                val hasValidEdge = safeEdgeBlur > 0
                val hasValidPeriphery = safePeripheryBlur > 0

                val edgeTasks = listOf(
                    BorderScanTask(w, safePeripheryBlur, h, temp, 4),
                    BorderScanTask(h, safePeripheryBlur, w, temp, 5),
                    BorderScanTask(safePeripheryBlur, h, w, temp, 6),
                    BorderScanTask(w, safePeripheryBlur, h, temp, 7)
                )

                // any stops at the first task that returns true, and the masks are only drawn when
                // one of the four scans reports a hit.
                val edgeFound = edgeTasks.any { it() }

                if (edgeFound) {
                    needsBlur = true

                    if (hasValidEdge) {
                        Imgproc.rectangle(
                            ocrMask,
                            Rect(
                                0,
                                0,
                                w,
                                safeEdgeBlur
                            ),
                            Scalar(255.0),
                            -1
                        )
                        Imgproc.rectangle(
                            ocrMask,
                            Rect(
                                0,
                                h - safeEdgeBlur,
                                w,
                                safeEdgeBlur
                            ),
                            Scalar(255.0),
                            -1
                        )
                        Imgproc.rectangle(
                            ocrMask,
                            Rect(
                                0,
                                0,
                                safeEdgeBlur,
                                h
                            ),
                            Scalar(255.0),
                            -1
                        )
                        Imgproc.rectangle(
                            ocrMask,
                            Rect(
                                w - safeEdgeBlur,
                                0,
                                safeEdgeBlur,
                                h
                            ),
                            Scalar(255.0),
                            -1
                        )

                        // Sigma 0 lets OpenCV derive it from the kernel size, about 30.5 for 201.
                        // That turns the hard band edge into a soft ramp roughly 100 px wide on
                        // each side.
                        Imgproc.GaussianBlur(
                            ocrMask,
                            ocrMask,
                            Size(
                                201.0,
                                201.0
                            ),
                            0.0
                        )
                    }

                    if (hasValidPeriphery) {
                        Imgproc.rectangle(
                            peripheryMask,
                            Rect(
                                0,
                                0,
                                w,
                                safePeripheryBlur
                            ),
                            Scalar(255.0),
                            -1
                        )
                        Imgproc.rectangle(
                            peripheryMask,
                            Rect(
                                0,
                                h - safePeripheryBlur,
                                w,
                                safePeripheryBlur
                            ),
                            Scalar(255.0),
                            -1
                        )
                        Imgproc.rectangle(
                            peripheryMask,
                            Rect(
                                0,
                                0,
                                safePeripheryBlur,
                                h
                            ),
                            Scalar(255.0),
                            -1
                        )
                        Imgproc.rectangle(
                            peripheryMask,
                            Rect(
                                w - safePeripheryBlur,
                                0,
                                safePeripheryBlur,
                                h
                            ),
                            Scalar(255.0),
                            -1
                        )

                        Imgproc.GaussianBlur(
                            peripheryMask,
                            peripheryMask,
                            Size(
                                201.0,
                                201.0
                            ),
                            0.0
                        )
                    }
                }
            }

            if (needsBlur) {
                val edgeMaskF = Mat()
                // Scaling by 1/255 turns the masks into weights from 0 to 1.
                ocrMask.convertTo(
                    edgeMaskF,
                    CvType.CV_32F,
                    1.0 / 255.0
                )

                val pMaskF = Mat()
                peripheryMask.convertTo(
                    pMaskF,
                    CvType.CV_32F,
                    1.0 / 255.0
                )

                // Desaturate towards the edges
                val saturationChannel = frameDiffs[1]
                val sF = Mat()
                saturationChannel.convertTo(
                    sF,
                    CvType.CV_32F
                )

                val sDark = Mat()

                Core.subtract(
                    Mat.ones(edgeMaskF.size(), CvType.CV_32F),
                    edgeMaskF,
                    sDark
                )
                // Saturation is scaled by 1 - weight: grey where the edge mask is full, unchanged
                // where it is zero.
                Core.multiply(sF, sDark, sF)
                sF.convertTo(saturationChannel, CvType.CV_8U)

                // Brighten the periphery towards white
                val bSky = Mat(
                    temp.size(),
                    CvType.CV_32F,
                    Scalar(255.0)
                )
                val bDark = Mat()

                // This computes v + (255 - v)·w; with v 100 and weight 0.5 the value becomes
                // 177.5, stored as 178.
                Core.subtract(bSky, temp, bDark)
                Core.multiply(bDark, pMaskF, bDark)
                Core.add(temp, bDark, temp)

                temp.convertTo(valueChannel, CvType.CV_8U)

                bSky.release()
                bDark.release()
                edgeMaskF.release()
                pMaskF.release()
                sDark.release()
                sF.release()
            }

            val safeResultRgb = Mat()
            // frameDiffs now holds the adjusted S and V channels. Merging them in H, S, V order
            // before converting back is what carries the changes into the frame.
            Core.merge(frameDiffs, workFrame)
            Imgproc.cvtColor(
                workFrame,
                safeResultRgb,
                Imgproc.COLOR_HSV2RGB
            )

            // The result overwrites inputFrame in place, so callers see it through the Mat they
            // passed.
            safeResultRgb.copyTo(inputFrame)

            safeResultRgb.release()
            workFrame.release()
            for (m in frameDiffs) m.release()
            ocrMask.release()
            peripheryMask.release()
            temp.release()
        }

        fun hasDarkEdgePixels(
            lineMat: Mat,
            isRow: Boolean,
            darknessThreshold: Double,
            runRequired: Int
        ): Boolean {

            var count = 0

            val range =
                if (isRow) {

                    // Only the middle 60% of the line is checked; for 100 columns that is indices
                    // 20 to 79.
                    val start =
                        (lineMat.cols() * 0.2).roundToInt()

                    val end =
                        (lineMat.cols() * 0.8).roundToInt()

                    start until end

                } else {

                    val start =
                        (lineMat.rows() * 0.2).roundToInt()

                    val end =
                        (lineMat.rows() * 0.8).roundToInt()

                    start until end
                }

            for (i in range) {

                val pix =
                    if (isRow)
                        lineMat.get(0, i)
                    else
                        lineMat.get(i, 0)

                if (pix[0] < darknessThreshold) {
                    count++
                }
            }

            // Dark pixels are counted anywhere in that span, not as a run, and the count must
            // exceed runRequired, not just reach it.
            return count > runRequired
        }
    }
}
