package com.landaren.scanner

import scanner.ScanAdapter
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.widget.ImageView
import ui.BaseActivity
import java.util.concurrent.ExecutorService
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

class CameraActivity : BaseActivity() {
    lateinit var imageReader: ImageReader
    var lastFrameTime: Long = 0
    lateinit var backgroundHandler: Handler
    lateinit var executor2: ExecutorService

    lateinit var lastCorners2: Array<Point>
    lateinit var cameraCallback: ScanAdapter

    lateinit var autocropButton: ImageView
    var currentScale: Float = 0f


    companion object {


        fun BaseMaskContour(mat: Mat): Mat {
            // --- Step 1: Find the largest contour ---
            val contours = mutableListOf<MatOfPoint>()
            val hierarchy = Mat()
            // The contours are searched on a clone, so the caller's mask is never altered by this
            // step.
            Imgproc.findContours(mat.clone(), contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
            // With no contour the input comes back as a clone, so the caller always gets a
            // separate Mat that it must release.
            if (contours.isEmpty()) return mat.clone()
            val largestContour = contours.maxByOrNull { Imgproc.contourArea(it) } ?: return mat.clone()

            // --- Step 2: Erode the mask ---
            val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(5.0, 5.0))
            val brightCornersMask = Mat()
            // Three passes of the centred 5x5 kernel shrink each blob by about 6 px per side, so
            // thin bright fragments drop out before the outline is measured.
            Imgproc.erode(mat, brightCornersMask, kernel, Point(-1.0, -1.0), 3)

            // --- Step 3: Find largest contour in the eroded mask ---
            val brightContours = mutableListOf<MatOfPoint>()
            Imgproc.findContours(brightCornersMask, brightContours, Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
            if (brightContours.isEmpty()) return mat.clone()
            val brightContour = brightContours.maxByOrNull { Imgproc.contourArea(it) } ?: return mat.clone()

            // --- Step 4: Geometric estimation for masking regions ---
            val brightPoints = brightContour.toArray()
            val contour2f = MatOfPoint2f(*brightPoints)
            // Only the size is scaled, so the rectangle grows about its own centre; for example,
            // 100x50 becomes 120x60.
            val rotatedRect = Imgproc.minAreaRect(contour2f)

            // Scale rect to 120% size
            rotatedRect.size.apply {
                width *= 1.2
                height *= 1.2
            }

            // Get 4 corners of scaled rect
            val corners = Array(4) { Point() }
            rotatedRect.points(corners)

            // Create a copy of the original mask to modify
            val maskedQuad = mat.clone()
            val maxX = mat.width().toDouble()
            val maxY = mat.height().toDouble()

            // For each side, black out a band on the outer side of the scaled rectangle
            for (i in 0..3) {
                val a = corners[i]
                val b = corners[(i + 1) % 4]

                // Calculate direction vector of side AB
                val sideDir = Point(b.x - a.x, b.y - a.y)
                val sideLen = sqrt(sideDir.x * sideDir.x + sideDir.y * sideDir.y)

                // Get perpendicular direction vector
                val perpDir = Point(-sideDir.y / sideLen, sideDir.x / sideLen)

                // Band width in pixels
                val offsetScale = 200.0

                // This is the unit normal to side AB, turned into a 200 px band.
                val offset = Point(perpDir.x * offsetScale, perpDir.y * offsetScale)

                // Determine if rectangle center is inside or outside relative to the quad side
                val rectCenter = rotatedRect.center
                val midpoint = Point((a.x + b.x) / 2, (a.y + b.y) / 2)
                val centerToMid = Point(rectCenter.x - midpoint.x, rectCenter.y - midpoint.y)
                // A positive dot product means the normal points toward the rectangle centre, so
                // it is flipped to make the band lie outside the rectangle.
                val dotProduct = centerToMid.x * offset.x + centerToMid.y * offset.y

                // If offset points towards inside, flip offset to outside
                val finalOffset = if (dotProduct > 0) Point(-offset.x, -offset.y) else offset

                // --- Extend side endpoints to image edges ---

                // Unit vector of side AB
                val normal = Point(sideDir.x / sideLen, sideDir.y / sideLen)

                // Vector from A to B (side direction)
                val sideVec = normal

                // Reverse side direction (from B to A)
                val backA = Point(-sideVec.x, -sideVec.y)

                // Extend A along the side direction to the nearest border intersection
                val tMinA = listOf(
                    if (sideVec.x != 0.0) (0.0 - a.x) / sideVec.x else Double.MAX_VALUE,
                    if (sideVec.x != 0.0) (maxX - a.x) / sideVec.x else Double.MAX_VALUE,
                    if (sideVec.y != 0.0) (0.0 - a.y) / sideVec.y else Double.MAX_VALUE,
                    if (sideVec.y != 0.0) (maxY - a.y) / sideVec.y else Double.MAX_VALUE
                ).filter { it > 0 }.minOrNull() ?: Double.MAX_VALUE

                // Extend B in the reverse direction similarly
                val tMinB = listOf(
                    if (backA.x != 0.0) (0.0 - b.x) / backA.x else Double.MAX_VALUE,
                    if (backA.x != 0.0) (maxX - b.x) / backA.x else Double.MAX_VALUE,
                    if (backA.y != 0.0) (0.0 - b.y) / backA.y else Double.MAX_VALUE,
                    if (backA.y != 0.0) (maxY - b.y) / backA.y else Double.MAX_VALUE
                ).filter { it > 0 }.minOrNull() ?: Double.MAX_VALUE

                // Compute extended points clamped to image bounds
                val extendedA = Point(
                    (a.x + (sideVec.x * tMinA)).coerceIn(0.0, maxX),
                    (a.y + (sideVec.y * tMinA)).coerceIn(0.0, maxY)
                )
                // A is pushed forward past B and B is pushed backward past A, so together they
                // span the whole image along the side's line.
                val extendedB = Point(
                    (b.x + (backA.x * tMinB)).coerceIn(0.0, maxX),
                    (b.y + (backA.y * tMinB)).coerceIn(0.0, maxY)
                )

                // Build polygon with extended points and outside offset
                // Vertices: aExtended, bExtended, bExtended + finalOffset, aExtended + finalOffset
                val triangle = arrayOf(
                    extendedA,
                    extendedB,
                    Point((extendedB.x + finalOffset.x).coerceIn(0.0, maxX), (extendedB.y + finalOffset.y).coerceIn(0.0, maxY)),
                    Point((extendedA.x + finalOffset.x).coerceIn(0.0, maxX), (extendedA.y + finalOffset.y).coerceIn(0.0, maxY))
                )

                // Fill polygon in black
                Imgproc.fillPoly(maskedQuad, listOf(MatOfPoint(*triangle)), Scalar(0.0))
            }

            // --- Step 5: Copy the masked image into a fresh result ---
            val result = Mat.zeros(mat.size(), mat.type())
            // An all-ones mask copies every pixel. The result is a fresh Mat, which lets
            // maskedQuad be released below.
            val onesMask = Mat.ones(mat.size(), CvType.CV_8UC1)
            Core.copyTo(maskedQuad, result, onesMask)

            // Cleanup
            hierarchy.release()
            largestContour.release()
            contour2f.release()
            brightCornersMask.release()
            maskedQuad.release()

            return result
        }
        fun scaleBitmap(bitmap: Bitmap, scale: Float): Bitmap {
            val matrix = Matrix().apply {
                postScale(scale, scale) // <1 for zoom out, >1 for zoom in
            }
            // With filtering on, the result is bilinear-sampled to about width*scale by
            // height*scale; for example, 1000x800 at 0.5 becomes 500x400.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }

        /**
         * The image is always closed in finally, so callers must not touch it afterwards. Every
         * failure path returns an empty Mat.
         */
        fun yuvImageToMat(image: Image): Mat {
            return try {
                // Get YUV data from Image
                val yuvBuffer = image.planes

                val width = image.width
                val height = image.height

                if (yuvBuffer.size != 3) return Mat()

                val yBuffer = yuvBuffer[0].buffer // Y
                val uBuffer = yuvBuffer[1].buffer // U
                val vBuffer = yuvBuffer[2].buffer // V

                val ySize = yBuffer.remaining()
                val uSize = uBuffer.remaining()
                val vSize = vBuffer.remaining()

                // The expression evaluates left to right; for 640x480 each chroma plane needs
                // 320*480/2 = 76800 bytes.
                if (ySize < width * height ||
                    uSize < width / 2 * height / 2 ||
                    vSize < width / 2 * height / 2) {
                    return Mat()
                }

                val yRowStride = yuvBuffer[0].rowStride
                val uRowStride = yuvBuffer[1].rowStride
                val vRowStride = yuvBuffer[2].rowStride

                // Allocate space for NV21 frame (YUV 4:2:0 semi-planar)
                val nv21 = ByteArray(width * height * 3 / 2)

                // Copy Y plane (handle row padding if any)
                if (yRowStride == width) {
                    yBuffer.get(nv21, 0, width * height)
                } else {
                    var pos = 0
                    for (row in 0 until height) {
                        // Rows are padded to rowStride, so each row is read from an absolute
                        // offset and only width bytes are taken.
                        yBuffer.position(row * yRowStride)
                        yBuffer.get(nv21, pos, width)
                        pos += width
                    }
                }

                // Copy UV interleaved planes into NV21 (VU order)
                val chromaHeight = height / 2
                val chromaWidth = width / 2

                var uvPos = width * height
                for (row in 0 until chromaHeight) {
                    for (col in 0 until chromaWidth) {
                        // pixelStride covers both planar (1) and interleaved (2) chroma layouts.
                        // Absolute get() leaves the buffer positions untouched.
                        val uIndex = row * uRowStride + col * yuvBuffer[1].pixelStride
                        val vIndex = row * vRowStride + col * yuvBuffer[2].pixelStride

                        // NV21 requires V then U in interleaved form
                        nv21[uvPos++] = vBuffer.get(vIndex) // V
                        nv21[uvPos++] = uBuffer.get(uIndex) // U
                    }
                }

                // Create Mat (YUV NV21 format is height + height/2 rows)
                val yuvMat = Mat(height + height / 2, width, CvType.CV_8UC1)
                yuvMat.put(0, 0, nv21)

                // Convert NV21 to RGB
                val rgbMat = Mat()
                Imgproc.cvtColor(yuvMat, rgbMat, Imgproc.COLOR_YUV2RGB_NV21)

                yuvMat.release()
                rgbMat

            } catch (e: IllegalStateException) {
                Mat()
            } finally {
                image.close()
            }
        }


        fun applyGamma(image: Mat, gamma: Double) {
            // Each entry is 255*(i/255)^(1/gamma). With gamma 0.9, entry 128 becomes about 119, so
            // midtones darken.
            val invGamma = 1.0 / gamma
            val lut = Mat(256, 1, CvType.CV_8UC1)

            for (i in 0..255) {
                val value = ((i / 255.0).pow(invGamma) * 255.0)
                lut.put(i, 0, value)
            }

            // The lookup runs in place, and the image must have 8-bit depth for a 256-entry table.
            Core.LUT(image, lut, image)
            lut.release()
        }

        fun enhanceContrast(srcBgr: Mat) {
            val equalizedBgr = Mat()
            // On 8-bit data, stretched values above 255 saturate, so roughly the top 29% of the
            // range (255/360) becomes white.
            Core.normalize(srcBgr, equalizedBgr, 0.0, 360.0, Core.NORM_MINMAX)
            applyGamma(equalizedBgr, 0.9)
            Core.addWeighted(srcBgr, 0.3, equalizedBgr, 0.7, 0.0, srcBgr)
            equalizedBgr.release()
            Core.normalize(srcBgr, srcBgr, 0.0, 255.0, Core.NORM_MINMAX)
            adjustLevels(srcBgr)
        }

        fun applyVignette(srcBgr: Mat, maxVignette: Int, maxTransparentEdge: Int) {
            val width = srcBgr.cols()
            val height = srcBgr.rows()

            // Bands are capped at half the shorter side so opposite strips cannot overlap; for
            // 640x480, a value of 300 becomes 240.
            val safeMaxVignette = min(maxVignette, min(width, height) / 2)
            val safeMaxTransparentEdge = min(maxTransparentEdge, min(width, height) / 2)
            // An early return here also skips the lighting normalisation further down.
            if (safeMaxVignette <= 0 && safeMaxTransparentEdge <= 0) return

            val hsv = Mat()
            Imgproc.cvtColor(srcBgr, hsv, Imgproc.COLOR_RGB2HSV)
            val hsvChannels = mutableListOf<Mat>()
            Core.split(hsv, hsvChannels)

            var hasDarkBorder = false
            val vignetteCorner = Mat(srcBgr.size(), CvType.CV_8UC1, Scalar(0.0))
            val transparentCorner = Mat(srcBgr.size(), CvType.CV_8UC1, Scalar(0.0))
            val valueChannel = Mat()
            hsvChannels[2].convertTo(valueChannel, CvType.CV_32FC1)

            if (safeMaxVignette > 0 || safeMaxTransparentEdge > 0) {
                // Check the four border strips; stop at the first one that holds a dark run
                hasDarkBorder = listOf<() -> Boolean>(
                    { hasDarkPixelRun(width, height, valueChannel, 50.0, safeMaxTransparentEdge / 2, 0, 0, width, safeMaxTransparentEdge) },
                    { hasDarkPixelRun(width, height, valueChannel, 50.0, safeMaxTransparentEdge / 2, 0, height - safeMaxTransparentEdge, width, safeMaxTransparentEdge) },
                    { hasDarkPixelRun(width, height, valueChannel, 50.0, safeMaxTransparentEdge / 2, 0, 0, safeMaxTransparentEdge, height) },
                    { hasDarkPixelRun(width, height, valueChannel, 50.0, safeMaxTransparentEdge / 2, width - safeMaxTransparentEdge, 0, safeMaxTransparentEdge, height) }
                ).any { it() }

                if (hasDarkBorder) {
                    if (safeMaxVignette > 0) {
                        Imgproc.rectangle(vignetteCorner, Rect(0, 0, width, safeMaxVignette), Scalar(255.0), -1)
                        Imgproc.rectangle(vignetteCorner, Rect(0, height - safeMaxVignette, width, safeMaxVignette), Scalar(255.0), -1)
                        Imgproc.rectangle(vignetteCorner, Rect(0, 0, safeMaxVignette, height), Scalar(255.0), -1)
                        Imgproc.rectangle(vignetteCorner, Rect(width - safeMaxVignette, 0, safeMaxVignette, height), Scalar(255.0), -1)
                        // The wide blur turns the hard border band into a soft gradient.
                        Imgproc.GaussianBlur(vignetteCorner, vignetteCorner, Size(201.0, 201.0), 0.0)
                    }

                    if (safeMaxTransparentEdge > 0) {
                        Imgproc.rectangle(transparentCorner, Rect(0, 0, width, safeMaxTransparentEdge), Scalar(250.0), -1)
                        Imgproc.rectangle(transparentCorner, Rect(0, height - safeMaxTransparentEdge, width, safeMaxTransparentEdge), Scalar(250.0), -1)
                        Imgproc.rectangle(transparentCorner, Rect(0, 0, safeMaxTransparentEdge, height), Scalar(250.0), -1)
                        Imgproc.rectangle(transparentCorner, Rect(width - safeMaxTransparentEdge, 0, safeMaxTransparentEdge, height), Scalar(250.0), -1)
                        Imgproc.GaussianBlur(transparentCorner, transparentCorner, Size(201.0, 201.0), 0.0)
                    }
                }
            }

            if (hasDarkBorder) {
                val alphaFloat = Mat()
                val betaFloat = Mat()
                vignetteCorner.convertTo(alphaFloat, CvType.CV_32F, 1.0 / 255.0)
                transparentCorner.convertTo(betaFloat, CvType.CV_32F, 1.0 / 255.0)

                val satChannel = hsvChannels[1]
                val satFloat = Mat()
                satChannel.convertTo(satFloat, CvType.CV_32F)
                val invAlpha = Mat()
                // Saturation is scaled by (1 - alpha), so the vignette core fades to grey.
                Core.subtract(Mat.ones(alphaFloat.size(), CvType.CV_32F), alphaFloat, invAlpha)
                Core.multiply(satFloat, invAlpha, satFloat)
                satFloat.convertTo(satChannel, CvType.CV_8U)

                val valChannel = valueChannel
                val ones = Mat(valChannel.size(), CvType.CV_32F, Scalar(250.0))
                val diff = Mat()
                // Value becomes V + (250 - V)*beta; at the core (beta about 0.98), V=40 gives
                // about 246.
                Core.subtract(ones, valChannel, diff)
                Core.multiply(diff, betaFloat, diff)
                Core.add(valChannel, diff, valChannel)
                valChannel.convertTo(hsvChannels[2], CvType.CV_8U)

                ones.release()
                diff.release()
                alphaFloat.release()
                betaFloat.release()
                invAlpha.release()
                satFloat.release()
            }

            Core.merge(hsvChannels, hsv)

            // Divide the value channel by its blurred copy to even out the lighting
            val grayChannel = hsvChannels[2]
            val blurred = Mat()
            Imgproc.GaussianBlur(grayChannel, blurred, Size(11.0, 11.0), 5.0)
            val normalizedValue = Mat()
            // This computes V/blur*255, so flat areas come out near 255 and V=100 over blur 125
            // gives 204. A zero divisor gives 0.
            Core.divide(grayChannel, blurred, normalizedValue, 255.0)
            Core.normalize(normalizedValue, normalizedValue, 0.0, 255.0, Core.NORM_MINMAX)
            blurred.release()
            grayChannel.release()
            hsvChannels[2] = normalizedValue

            val processedRgb = Mat()
            Core.merge(hsvChannels, hsv)
            Imgproc.cvtColor(hsv, processedRgb, Imgproc.COLOR_HSV2RGB)
            // The output keeps 5% of the original to soften the effect.
            Core.addWeighted(processedRgb, 0.95, srcBgr, 0.05, 0.0, srcBgr)
            Core.normalize(srcBgr, srcBgr, 0.0, 255.0, Core.NORM_MINMAX)

            processedRgb.release()
            hsv.release()
            hsvChannels.forEach { it.release() }
            vignetteCorner.release()
            transparentCorner.release()
            valueChannel.release()
            normalizedValue.release()
        }

        fun hasDarkPixelRun(mostWideVideoImageInPixels: Int,
                            mostHeightVideoImageInPixels: Int, extractMat_Simple_SingleImage: Mat, boolLuminanceThreshold: Double, boolCountPixelsLuminance : Int, startX: Int, startY: Int, width: Int, height: Int): Boolean {
            // Counts dark pixels on the middle row of the region, clamped to the image
            val safeWidth: Int = if (startX + width > mostWideVideoImageInPixels) mostWideVideoImageInPixels - startX else width
            // Regions running past the right or bottom edge are trimmed to the image.
            val safeHeight: Int = if (startY + height > mostHeightVideoImageInPixels) mostHeightVideoImageInPixels - startY else height
            val roi = Rect(startX, startY, safeWidth, safeHeight)
            if (roi.width > 0 && roi.height > 0) {
                val roiValue = extractMat_Simple_SingleImage.submat(roi)
                // Only the middle row is sampled; for a 40-row strip that is row 20.
                val midRow = roiValue.row(roiValue.rows() / 2)
                var count = 0
                for (i in 0 until midRow.cols()) {
                    // Dark pixels are counted in total, not as a consecutive run, and the scan
                    // returns as soon as the count reaches the limit.
                    if (midRow.get(0, i)[0] < boolLuminanceThreshold) {
                        count++
                        if (count >= boolCountPixelsLuminance) {
                            roiValue.release()
                            return true
                        }
                    }
                }
                roiValue.release()
            }
            return false
        }

    }
}
