package com.landaren.scanner

import android.Manifest
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraExtensionCharacteristics
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.widget.Button
import androidx.core.content.ContextCompat
import camera.CameraStateCallback
import camera.ImageAvailableListener
import camera.ScanSession
import f.k_2
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import java.util.concurrent.ThreadPoolExecutor
import kotlin.math.abs
import kotlin.math.atan2

class CameraActivity : k_2() {

    var animator: ValueAnimator? = null
    var lastFrameTime = 0L
    var frameCount = 0
    var imageWidth = 0
    var imageHeight = 0
    lateinit var keyguardManager: KeyguardManager
    var maxResolution: Size? = null
    lateinit var captureButton2: Button
    lateinit var characteristics: CameraCharacteristics
    var isFocused = false
    var exposureCompensationRange: Range<Int>? = null
    var secondaryAnimator: ValueAnimator? = null
    lateinit var textureView: TextureView
    var scanSession: ScanSession? = null
    lateinit var cameraManager: CameraManager
    lateinit var cameraId: String
    var handler: Handler? = null
    var imageReader: ImageReader? = null
    var detectedContours: List<List<Point>>? = null
    lateinit var backgroundHandler: Handler
    var currentCorners: Array<Point>? = null
    var cameraState = 0
    val backgroundThread: HandlerThread
    var cornerPoints: Array<PointF>? = null
    val executor: ThreadPoolExecutor
    val scaleFactor: Double
    var lastCorners: Array<Point>? = null
    var cornerHistory = ArrayList<Array<Point>>()
    val transformMatrix: Matrix
    val logTag: String
    val TARGET_RESOLUTION: Size
    val minComparingScore: Double
    val lock: Any
    val frameInterval: Long

    /**
     * Returns the largest size offered in both YUV and JPEG whose aspect ratio is within 0.01 of
     * TARGET_RESOLUTION and whose longer side is at most 8000. Without such a size it returns the
     * largest common size under the same 8000 limit, whatever its ratio. Returns null when there
     * is no map, no common size, or every common size is over the limit.
     */
    fun selectPreviewSize(characteristics: CameraCharacteristics): Size? {
        val map = characteristics.get (
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
        ) ?: return null


        val yuvSizes = map.getOutputSizes(ImageFormat.YUV_420_888)?.toList() ?: emptyList()
        val jpegSizes = map.getOutputSizes(ImageFormat.JPEG)?.toList() ?: emptyList()

        val commonSizes = yuvSizes.filter { yuv ->
            jpegSizes.any { jpeg -> jpeg.width == yuv.width && jpeg.height == yuv.height }
        }

        if (commonSizes.isEmpty()) return null


        val targetRatio = TARGET_RESOLUTION.width.toFloat() / TARGET_RESOLUTION.height.toFloat()

        val filteredSizes = commonSizes.filter { size ->
            val ratio = size.width.toDouble() / size.height.toDouble()
            val maxDim = maxOf(size.width, size.height)
            (abs(ratio - targetRatio) < 0.01 && maxDim <= 8000)
        }

        return filteredSizes.maxByOrNull { it.width * it.height } ?: run {
            commonSizes.filter { maxOf(it.width, it.height) <= 8000 }
                .maxByOrNull { it.width * it.height }
        }
    }

    fun resetCorners() {
        // Zero dimensions would give a zero-size frame, so 100 x 100 is used instead.
        if(imageWidth == 0 || imageHeight == 0) {
            imageWidth = 100
            imageHeight = 100
        }
        val w = imageWidth * scaleFactor
        val h = imageHeight * scaleFactor

        val padding = 0.07

        var widt = w * (1 - 2 * padding)
        var heigh = h * (1 - 2 * padding)

        val ratio = widt / heigh
        // Shrinks the longer side so the frame has the 1.414 ratio. For 1000 x 1000 at scaleFactor
        // 1, the padded 860 x 860 becomes 860 x 608.2.
        if(ratio > 1.414) {
            widt = heigh * 1.414
        }
        else {
            heigh = widt / 1.414
        }

        // The 1.05 shifts the frame right of centre. In the 1000 x 1000 case, c1 is (73.5, 195.9)
        // rather than (70, 195.9).
        val c1 = Point((w - widt) / 2.0 * 1.05, (h - heigh) / 2.0)
        val c2 = Point(widt + c1.x, c1.y)
        val c3 = Point(widt + c1.x, heigh + c1.y)
        val c4 = Point(c1.x, heigh + c1.y)

        val c = arrayOf(c1, c2, c3, c4)
        val edges = listOf(listOf(c1, c2), listOf(c2, c3), listOf(c3, c4), listOf(c4, c1))


        val resetCorners = fitPointsToScreen(c)

        detectedContours = edges

        currentCorners = resetCorners
        lastCorners = resetCorners
        // cornerPoints are the fitted corners divided by scaleFactor, that is, in unscaled image
        // coordinates.
        cornerPoints = resetCorners.map {
            PointF(
                it.x.toFloat() * (1f / scaleFactor.toFloat()),
                it.y.toFloat() * (1f / scaleFactor.toFloat())
            )
        }.toTypedArray()
        // keyguardManager is lateinit and is assigned here, so it cannot be read before
        // resetCorners has run.
        keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
    }

    /**
     * Rejects anything but four corners that are pairwise at least 100 * scaleFactor apart and
     * form a near-rectangle in the expected winding order.
     */
    fun isValidQuad(corners: Array<Point>): Boolean {
        if (corners.size != 4) return false

        val minDistance = 100.0 * scaleFactor
        for (i in 0..3) {
            for (j in i+1..3) {
                if(distance(corners[i], corners[j]) < minDistance) return false
            }
        }


        val ang = ArrayList<Double>()
        for (i in 0 until 4) {
            val A = corners[i]
            val B = corners[(i + 1) % 4]
            val C = corners[(i + 2) % 4]

            val AB = Point(B.x - A.x, B.y - A.y)
            val BC = Point(C.x - B.x, C.y - B.y)

            val angle2 = Math.toDegrees(atan2(BC.y, BC.x) - atan2(AB.y, AB.x))
            val angle3 = (angle2 + 360) % 360
            ang.add(angle3)
        }

        val max1 = 90.0
        val max2 = 270.0

        if(!ang.isNullOrEmpty()) {
            for (anga in ang) {
                // Each turn must be within 25 degrees of a right angle in either direction, so 90
                // and 270 both pass here.
                if(!(minOf(abs(anga - max1), abs(anga - max2)) <= 25)) return false
            }
        }

        val sum = ang.sum()
        val sumDist = abs(sum - 360)
        // Four turns of about 90 degrees sum to 360 and pass. Four turns of about 270 sum to 1080,
        // and three of 90 with one of 270 sum to 540, so both are rejected. In practice only
        // corners ordered like resetCorners (c1 to c4, turning +90 in image coordinates) survive.
        if(sumDist > 30) return false

        return true
    }

    @SuppressLint("MissingPermission", "LongLogTag")
    fun startCamera() {
        // Without the CAMERA permission nothing is opened and no error is reported.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            return


        try {
            cameraId = selectCameraId()
            characteristics = cameraManager.getCameraCharacteristics(cameraId)

            val extensions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    val extChars = cameraManager.getCameraExtensionCharacteristics(cameraId)
                    extChars.supportedExtensions
                } catch (e: Exception) { null }
            } else null

            // true only on API 31+ when the HDR extension is listed. Any failure of the extension
            // query counts as unsupported.
            isFocused = (extensions != null && CameraExtensionCharacteristics.EXTENSION_HDR in extensions)

        } catch (e: CameraAccessException) {
            return
        }

        maxResolution = selectPreviewSize(characteristics)

        Log.d(logTag, "Max resolution: ${maxResolution.toString()}")

        try {
            exposureCompensationRange = characteristics.get (
                CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE
            )

            characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)?.toFloat()
        } catch (e: Exception) { null }

        try {
            cameraState = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            Log.d(logTag, "Ориентация сенсора: $cameraState градусов")


            val sizes = characteristics
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
                .getOutputSizes(SurfaceTexture::class.java)!!
            Log.d(logTag, "Доступные разрешения: ${sizes.toList().toString()}")

            // An unsupported size is only logged. Preview and ImageReader are still configured at
            // TARGET_RESOLUTION.
            if (!sizes.contains(TARGET_RESOLUTION)) {
                Log.w(logTag, "TARGET_RESOLUTION ${TARGET_RESOLUTION.width}x${TARGET_RESOLUTION.height} не поддерживается камерой")
            }

            // Set before the Surface is created, so preview buffers have the same size as the
            // ImageReader frames.
            textureView.surfaceTexture?.setDefaultBufferSize(TARGET_RESOLUTION.width, TARGET_RESOLUTION.height)

            val texture = textureView.surfaceTexture
            val surface = Surface(texture)

            // At most four frames can be held at once. The listener must close each image, or
            // acquiring further frames fails.
            imageReader = ImageReader.newInstance (
                TARGET_RESOLUTION.width,
                TARGET_RESOLUTION.height,
                ImageFormat.YUV_420_888,
                4
            )

            // Frame and camera-state callbacks run on backgroundHandler, not the main thread.
            imageReader?.setOnImageAvailableListener(ImageAvailableListener(this, 0), backgroundHandler)

            cameraManager.openCamera (
                cameraId,
                CameraStateCallback(this, surface),
                backgroundHandler
            )
        } catch (e: CameraAccessException) {
            // The camera is left closed when it cannot be accessed
        }
    }

    /**
     * Page is 52500 / 25.4 = 2066 by 74250 / 25.4 = 2923 px, a ratio of about 0.707. Both the
     * input and any rotated copy are recycled, so the caller must not use largeBitmap afterwards.
     */
    fun fitToPage(largeBitmap : Bitmap) : Pair<Bitmap, String?> {
        // Page size: 210 x 297 mm at 250 px per inch
        val width_inch = (52500 / 25.4).toInt()
        val height_inch = (74250 / 25.4).toInt()

        var massage : String? = null

        // Wider than 1.35 : 1 is rotated 90 degrees to portrait, and the message reports it.
        val landscape = largeBitmap.width.toFloat() / largeBitmap.height > 1.35f
        val largeMat = if (landscape) {
            val matrix = Matrix().apply { postRotate(90f) }
            Bitmap.createBitmap (
                largeBitmap, 0, 0,
                largeBitmap.width, largeBitmap.height,
                matrix, true).also { massage = getString(R.string.page_rotated) }
        } else { largeBitmap }

        val pageBitmap = Bitmap.createBitmap(width_inch, height_inch, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(pageBitmap)

        canvas.drawColor(Color.WHITE)

        val imageRatio = largeMat.width.toFloat() / largeMat.height.toFloat()
        val pageRatio = width_inch.toFloat() / height_inch.toFloat()
        val ratioDifference = Math.abs(imageRatio - pageRatio) / pageRatio

        if (ratioDifference < 0.1f) {
            val scale = Math.min(width_inch.toFloat() / largeMat.width, height_inch.toFloat() / largeMat.height)

            val scaledWidth = (largeMat.width * scale).toInt()
            val scaledHeight = (largeMat.height * scale).toInt()

            val xOffset = (width_inch - scaledWidth) / 2f
            val yOffset = (height_inch - scaledHeight) / 2f

            // One extra pixel on every side keeps a white hairline from showing at the page edges
            // after rounding.
            canvas.drawBitmap(
                largeMat, null,
                RectF(xOffset - 1f, yOffset - 1f, xOffset + scaledWidth + 1f, yOffset + scaledHeight + 1f),
                null
            )
        } else {
            // Images more than 10% off the page ratio are scaled to 70% of page height (2046 px),
            // then to page width if wider. For example, 1300 x 1000 gives 2659 px, too wide, so it
            // becomes 2066 x 1589.
            val scale = (height_inch * 0.7f).toInt().toFloat() / largeMat.height

            var scaledWidth = (largeMat.width * scale).toInt()
            var scaledHeight = (largeMat.height * scale).toInt()

            if (scaledWidth > width_inch) {
                val adjustedScale = width_inch.toFloat() / largeMat.width.toFloat()
                scaledWidth = (largeMat.width * adjustedScale).toInt()
                scaledHeight = (largeMat.height * adjustedScale).toInt()
            }

            val xOffset = (width_inch - scaledWidth) / 2f
            val yOffset = (height_inch - scaledHeight) / 2f

            val destRect = RectF(xOffset, yOffset, xOffset + scaledWidth, yOffset + scaledHeight)

            val smalliPaint = Paint().apply {
                isFilterBitmap = true
            }

            canvas.drawBitmap(largeMat, null, destRect, smalliPaint)
        }

        // The identity check avoids recycling the same bitmap twice when no rotated copy was made.
        if(largeMat !== largeBitmap) largeMat.recycle()
        largeBitmap.recycle()

        return Pair(pageBitmap, massage)
    }

    /**
     * Works on dst in place. dst must have three channels: the blend below mixes base with
     * three-channel mats, and RGB2HSV needs three channels.
     */
    fun enhanceDocument(dst: Mat, center: Boolean) {
        Core.normalize(dst, dst, 0.0, 255.0, Core.NORM_MINMAX)

        val base = Mat()
        // Copied before applyScanMask, so base is the normalized input unaffected by whatever that
        // call does to dst.
        dst.copyTo(base)


        val mask = applyScanMask(dst)

        applyGamma(base, 1.9)

        val top = Mat()
        dst.copyTo(top)


        // mask must have the same size and type as top, as addWeighted requires.
        Core.addWeighted(mask, 0.4, top, 0.6, 30.0, top)
        for (i in 0 until 2) {
            denoise(top)
        }

        if(center) {
            applyVignette(top, 1, 1)
        } else {
            applyVignette(top, 95, 25)
        }

        val baseGray = Mat()
        if(top.channels() == 3) Imgproc.cvtColor(top, baseGray, Imgproc.COLOR_RGB2GRAY)
        else top.copyTo(baseGray)

        val baseGrayF = Mat()
        baseGray.convertTo(baseGrayF, CvType.CV_32F, 1.0 / 255.0)

        Imgproc.GaussianBlur(baseGrayF, baseGrayF, org.opencv.core.Size(21.0, 21.0), 5.0)
        baseGray.release()

        val mmr = Core.minMaxLoc(baseGrayF)

        // Clamped to [0, 1] so that w and 1 - w are both valid blend weights.
        if (mmr.minVal < 0.0 || mmr.maxVal > 1.0) {
            Core.min(baseGrayF, Scalar(1.0), baseGrayF)
            Core.max(baseGrayF, Scalar(0.0), baseGrayF)
        }

        val mask32F = Mat()
        if(top.channels() == 1)
            Imgproc.cvtColor(top, mask32F, Imgproc.COLOR_GRAY2BGR)
        else top.copyTo(mask32F)
        top.release()

        val topF = Mat()
        val result = Mat()
        val result2 = Mat()
        mask32F.convertTo(result2, CvType.CV_32F)
        base.convertTo(result, CvType.CV_32F)

        val blurredF = Mat()
        Imgproc.cvtColor(baseGrayF, blurredF, Imgproc.COLOR_GRAY2BGR)

        val invBlurredF = Mat()
        val ones = Mat(blurredF.size(), blurredF.type(), org.opencv.core.Scalar(1.0, 1.0, 1.0))
        Core.subtract(ones, blurredF, invBlurredF)
        ones.release()

        // Per pixel, topF = (0.9 * top + 0.1 * base) * w + base * (1 - w), where w is the blurred
        // brightness of top. For example, w = 0.8, top 200 and base 100 give (180 + 10) * 0.8 +
        // 100 * 0.2 = 172.
        Core.addWeighted(result2, 0.9, result, 0.1, 0.0, topF)

        Core.multiply(topF, blurredF, topF)
        Core.multiply(result, invBlurredF, result)
        Core.add(topF, result, topF)

        // Converting to 8-bit saturates, so blended values outside 0..255 are clipped.
        topF.convertTo(dst, CvType.CV_8U)

        val finalBgr = dst

        val tempM = Mat()
        Imgproc.cvtColor(finalBgr, tempM, Imgproc.COLOR_RGB2HSV)

        val channelsTemp = ArrayList<Mat>()
        Core.split(tempM, channelsTemp)

        val sChannelTemp = channelsTemp[1]
        val saturationIncreaseFactor = 1.8
        // With 8-bit HSV, a saturation of 100 becomes 180. A value of 220 becomes 264 and is
        // capped at 255.
        Core.multiply(sChannelTemp, org.opencv.core.Scalar(saturationIncreaseFactor), sChannelTemp)

        Core.min(sChannelTemp, org.opencv.core.Scalar(255.0), sChannelTemp)

        val vChannelTemp = channelsTemp[2]
        val brightnessIncreaseFactor = 1.2
        Core.multiply(vChannelTemp, org.opencv.core.Scalar(brightnessIncreaseFactor), vChannelTemp)

        Core.min(vChannelTemp, org.opencv.core.Scalar(255.0), vChannelTemp)

        Core.merge(channelsTemp, tempM)

        Imgproc.cvtColor(tempM, dst, Imgproc.COLOR_HSV2RGB)
        for (channel in channelsTemp) {
            channel.release()
        }
        tempM.release()

        baseGrayF.release()
        topF.release()
        result.release()
        invBlurredF.release()
        blurredF.release()
        result2.release()
        mask32F.release()
        base.release()

        sharpenImage(dst)
        applyGamma(dst, 2.7)

        if(center) {
            applyVignette2(dst, 1, 1)
        } else {
            applyVignette2(dst, 95, 40)
        }

        applyGamma(dst, 0.3)
        applyGamma(mask, 2.7)

        // mask must still match dst in size and type at this point. It is released right after.
        Core.addWeighted(dst, 0.4, mask, 0.6, 0.0, dst)
        mask.release()
        enhanceContrast(dst)
    }
}
