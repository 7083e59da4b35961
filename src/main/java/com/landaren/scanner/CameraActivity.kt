package com.landaren.scanner

import common.CameraCallback
import common.CustomToast
import common.DetectionSettings
import common.DocumentItem
import app.scanner.FilterAdapter
import common.ScanAdapter

import support.ScanController

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.KeyguardManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Range
import android.util.Size
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.yandex.mobile.ads.banner.BannerAdView

import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

import org.opencv.core.Core
import org.opencv.core.Core.NORM_MINMAX
import org.opencv.core.Core.addWeighted
import org.opencv.core.Core.bitwise_and
import org.opencv.core.Core.bitwise_not
import org.opencv.core.Core.divide
import org.opencv.core.Core.merge
import org.opencv.core.Core.multiply
import org.opencv.core.Core.normalize
import org.opencv.core.Core.split
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import org.opencv.imgproc.Imgproc.cvtColor

class CameraActivity : AppCompatActivity() {

    lateinit var textureView: TextureView
    lateinit var captureButton: Button
    lateinit var rotateButton: Button
    private lateinit var editButton: Button
    lateinit var cameraManager: CameraManager
    lateinit var cameraId: String
    var cameraDevice: CameraDevice? = null
    private var backgroundHandler: Handler? = null
    var previewHandler: Handler? = null
    private var imageReader: ImageReader? = null
    private var captureImageReader: ImageReader? = null
    lateinit var imageView: ImageView
    var contours: ArrayList<Point>? = null
    lateinit var fallbackCorners: Array<Point>
    private lateinit var customToast: CustomToast
    lateinit var autocropButton: ImageView

    private lateinit var circleButton: ImageView
    private lateinit var currentDocument: DocumentItem
    lateinit var scrollView: ScrollView

    private lateinit var resultView: LinearLayout
    private lateinit var scanImageView: ImageView
    private lateinit var adBannerView: BannerAdView
    private var availableItems: List<*>? = null
    private var filterItems: List<*>? = null
    private lateinit var scanAdapter: ScanAdapter
    private lateinit var bottomRecyclerView: RecyclerView

    private var captureSession: CameraCaptureSession? = null
    private lateinit var captureRequestBuilder: CaptureRequest.Builder
    private lateinit var previewSize: Size
    private var permissionRequested = false
    private var frameCounter: Int = 0

    private var lastFrameTime: Long = 0
    private var lastUpdateTime: Long = 0

    private var hasTouchedView = false
    private var viewX = 0f
    private var viewY = 0f
    private var offsetX = 0f
    private var offsetY = 0f

    private var isTorchOn = false
    private var tempBitmap: Bitmap? = null
    lateinit var flashButton: ImageView

    var currentRotation = 0

    private var isFocused: Boolean = false

    private lateinit var scanRecycler: RecyclerView
    private lateinit var cameraCharacteristics: CameraCharacteristics

    private var previewBitmap: Bitmap? = null

    private var isProcessing = false
    private var transformCounter = 0

    lateinit var keyguardManager: KeyguardManager
    var scanController: ScanController? = null
    var cameraCallback: CameraCallback? = null

    private var isEnabled = false

    lateinit var scaleDetector: ScaleGestureDetector
    private var translateX = 0f
    private var translateY = 0f
    var maxTranslateX = 0f
    var minTranslateY = 0f
    private var touchDistance = 0f

    private var imageWidth = 0
    private var imageHeight = 0

    private var exposureIndex: Int = 0
    private var exposureTime: Long? = null
    private var exposureCompensationRange: Range<Int>? = null
    lateinit var horizontalScrollView: HorizontalScrollView
    private var isCapturing = false

    private var animatorSet: AnimatorSet? = null

    private var fadeAnimator: ValueAnimator? = null
    private var scaleAnimator: ValueAnimator? = null
    private lateinit var overlayView: View

    private var frameMat: Mat? = null

    private lateinit var filterAdapter: FilterAdapter

    var detectedPoints = ArrayList<Point>()
    private val rotations = ArrayList<Int?>()
    private val executorService: ExecutorService = Executors.newFixedThreadPool(2)
    private val backgroundThread = HandlerThread("CameraBackground")
    var cornerPoints: Array<PointF> = arrayOf(PointF(), PointF(), PointF(), PointF())
    private var historySize = 2

    // Single worker with a short queue; frames that do not fit are dropped
    private val executor = ThreadPoolExecutor(
        1, 1, 5L, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>(2),
        ThreadFactory { runnable -> Thread(runnable) }
    ).apply {
        // One worker runs and at most two tasks wait. Anything submitted beyond that is discarded
        // silently, with no exception.
        rejectedExecutionHandler = ThreadPoolExecutor.DiscardPolicy()
    }
    private val measureStep = 0.3
    var lastCorners: Array<Point> = arrayOf(Point(), Point(), Point(), Point())
    private val topLeftCorner = Point()
    private val topRightCorner = Point()
    private val bottomRightCorner = Point()
    private val bottomLeftCorner = Point()
    private var cornerHistory = ArrayList<Array<Point>>()

    // Maps sensor orientation onto the preview
    private val transformMatrix = Matrix().apply {
        // The (-1,-1) scale is a half turn, so the net effect is a +90 degree rotation. For
        // example, (1,0) maps to (0,-1) and then to (0,1).
        postRotate(-90.0f)
        postScale(-1.0f, -1.0f)
    }
    var isAutoCrop = true
    private var previousCorners: Array<Point> = emptyArray()
    private val detecting = AtomicBoolean(false)
    var isButtonsVisible = true
    private val focusTimeout = 500L
    private var baseScale = 1f
    private var fitScale = 1f
    private val maxScale = 1.7f
    private var isFirstFrame = true
    var detectedContours: List<*> = emptyList<Any>()
    val cropSettings = DetectionSettings().apply {
        minCount = 10
        scale = 1.0f
        maxCount = 100
    }
    var edgePoints: Array<PointF> = emptyArray()
    private val blendFactor = 0.5f
    private val centerRatio = 0.5f
    var appliedFilterName: String = ""
    private val historyList = ArrayList<Pair<Bitmap, Bitmap?>>()
    private val CAMERA_PERMISSION_REQUEST = 100
    private val STORAGE_PERMISSION_REQUEST = 200
    private val TAG = "ScannerCamera"
    private val maxResolution: Size = Size(1280, 720)
    private val debounceDelay = 100L
    private val maxAngle = 180.0
    private val angleTolerance = 15.0
    private var zoomLevel = 1.0f
    private val lock = Any()
    private val frameIntervalMillis: Long = 100L

    companion object {

        @JvmField
        val DEFAULT_INDEX = 0

        // Returns the corners as top-left first, then the other three in a consistent winding order
        @JvmStatic
        fun orderCorners(activity: CameraActivity, points: Array<Point>): Array<Point> {
            with(activity) {
                // Any array that does not hold exactly four points throws
                // IllegalArgumentException. Nothing is reordered in that case.
                if (points.size != 4) throw IllegalArgumentException("Метод ожидает массив из 4 точек")

                val topLeft = points.minByOrNull { it.x + it.y } ?: points[0]

                // OpenCV Point equality compares x and y, so every point at topLeft's coordinates
                // is dropped, not just one.
                val remainingPoints = points.filterNot { it == topLeft }.toTypedArray()

                // Duplicate corners leave fewer than three points and return fallbackCorners
                // instead. That lateinit field must already be set, or this line throws.
                if (remainingPoints.size < 3) return fallbackCorners

                // Example: square (0,0),(10,0),(10,10),(0,10) has topLeft (0,0). The rest sorted
                // by x then y are (0,10),(10,0),(10,10).
                val sorted = remainingPoints.sortedWith(compareBy<Point>({ it.x }, { it.y })).toTypedArray()
                var topRight = sorted[0]
                var bottomLeft = sorted[1]
                var bottomRight: Point

                // The branches decide which remaining point is top-right, bottom-right and
                // bottom-left from their relative x and y. In the square example the else branch
                // runs and gives (10,0),(10,10),(0,10).
                if (topRight.y < bottomLeft.y) {
                    bottomRight = sorted[2]
                    if (bottomLeft.x > bottomRight.x) {
                        val temp = bottomLeft
                        bottomLeft = bottomRight
                        bottomRight = temp
                    }
                } else {
                    bottomRight = sorted[2]
                    val second = bottomLeft
                    if (topRight.x > bottomRight.x) {
                        bottomLeft = bottomRight
                        bottomRight = topRight
                    } else {
                        bottomLeft = topRight
                    }
                    topRight = second
                }

                val orderedCorners = arrayOf(topLeft, topRight, bottomRight, bottomLeft)

                // Cross product sign of (topRight - topLeft) and (bottomRight - topLeft)
                val cross = (bottomRight.y - topLeft.y) * (topRight.x - topLeft.x) -
                        (bottomRight.x - topLeft.x) * (topRight.y - topLeft.y)

                // A negative sign swaps slots 1 and 3, which reverses the winding. topLeft always
                // stays at index 0.
                if (cross < 0.0) {
                    orderedCorners[1] = bottomLeft
                    orderedCorners[3] = topRight
                }

                return orderedCorners
            }
        }

        // Intersects two fitted lines given as (vx, vy, x0, y0); parallel lines yield the midpoint of the segment ends
        @JvmStatic
        fun intersectLines(
            line1: List<Point>,
            line2: List<Point>,
            mat1: Mat,
            mat2: Mat
        ): Point {
            val a1 = mat1.get(0, 0)[0]
            val b1 = mat1.get(1, 0)[0]
            val c1 = mat1.get(2, 0)[0]
            val d1 = mat1.get(3, 0)[0]

            val a2 = mat2.get(0, 0)[0]
            val b2 = mat2.get(1, 0)[0]
            val c2 = mat2.get(2, 0)[0]
            val d2 = mat2.get(3, 0)[0]

            val point1: Point = i4.j_2.S(line1)
            val point2: Point = i4.j_2.M(line2)

            // This is the 2D cross product of the two direction vectors. Near zero means the lines
            // are parallel or almost so.
            val delta = a1 * b2 - b1 * a2

            if (abs(delta) < 1e-10) {
                return Point((point1.x + point2.x) / 2, (point1.y + point2.y) / 2)
            }

            val x = c2 + (b1 * (c2 - c1) - a1 * (d2 - d1)) / delta * a2
            val y = d2 + (b1 * (c2 - c1) - a1 * (d2 - d1)) / delta * b2

            return Point(x, y)
        }

        // Squares the pixel values and stretches them back to the full 0..255 range
        @JvmStatic
        fun normalizeImage(origSrc: Mat) {
            val floatSrc = Mat()
            // Squaring in float avoids 8-bit saturation. For example, 200*200 = 40000 would clip
            // to 255 in CV_8U.
            origSrc.convertTo(floatSrc, CvType.CV_32F)
            val squaredSrc = Mat()
            multiply(floatSrc, floatSrc, squaredSrc)

            // Min-max runs over all channels together. With a zero minimum, 128 squared maps to
            // about 64 and 255 stays 255, so mid-tones darken.
            normalize(squaredSrc, squaredSrc, 0.0, 255.0, NORM_MINMAX)
            // convertTo takes only the depth from the type, so the channel count of origSrc is
            // kept. Values are rounded and saturated.
            squaredSrc.convertTo(origSrc, CvType.CV_8UC3)

            floatSrc.release()
            squaredSrc.release()
        }

        // Flattens lighting on the value channel, whitens bright unsaturated areas and outputs a grayscale RGB image
        @JvmStatic
        fun enhanceScan(origSrc: Mat) {

            val src = Mat()
            // This untouched copy is taken before origSrc is changed in place, because the final
            // blend needs it.
            origSrc.copyTo(src)

            normalizeImage(origSrc)
            applyGamma(origSrc, 1.2)

            val hsvSrc = Mat()
            cvtColor(origSrc, hsvSrc, Imgproc.COLOR_RGB2HSV)
            val hsvChannels: MutableList<Mat> = ArrayList()
            split(hsvSrc, hsvChannels)
            val vChannel = hsvChannels[2]
            val firstMask = Mat()
            // INV with threshold 0 marks only pixels whose V is exactly 0.
            Imgproc.threshold(vChannel, firstMask, 0.0, 255.0, Imgproc.THRESH_BINARY_INV)

            val gaussianMask = Mat()
            // This marks V > 80 on OpenCV's 0..255 value scale.
            Imgproc.threshold(vChannel, gaussianMask, 80.0, 255.0, Imgproc.THRESH_BINARY)
            val sChannel = hsvChannels[1]
            val secondMask = Mat()
            // INV marks S <= 100, meaning weakly saturated pixels.
            Imgproc.threshold(sChannel, secondMask, 100.0, 255.0, Imgproc.THRESH_BINARY_INV)
            val mask = Mat()
            // The mask picks bright, weakly saturated pixels, which are painted pure white later.
            // It is built from V and S before V is flattened.
            bitwise_and(gaussianMask, secondMask, mask)
            secondMask.release()

            val whiteMask = Mat()
            bitwise_and(firstMask, gaussianMask, whiteMask)
            bitwise_not(whiteMask, whiteMask)
            val whiteMaskF = Mat()
            whiteMask.convertTo(whiteMaskF, CvType.CV_32F, 1.0 / 255.0)
            val vChannelF = Mat()
            vChannel.convertTo(vChannelF, CvType.CV_32F)
            multiply(vChannelF, whiteMaskF, vChannelF)
            vChannelF.convertTo(vChannel, CvType.CV_8U)

            // This keeps the V values from before flattening so bright pixels can be restored.
            val oldV: Mat = vChannel.clone()
            val blurredV = Mat()
            // Gaussian kernel sizes must be odd and positive.
            Imgproc.GaussianBlur(
                vChannel, blurredV, org.opencv.core.Size(51.0, 51.0), 5.0
            )
            val intensity = Mat()
            // The result is V*255/blur, saturated to 8 bits. For example, V 100 with blur 200
            // gives 127, and V 200 with blur 100 clips to 255. A zero divisor gives 0.
            divide(vChannel, blurredV, intensity, 255.0)
            normalize(intensity, intensity, 0.0, 255.0, NORM_MINMAX)
            blurredV.release()
            // Pixels with V > 80 get their original V back, so only darker pixels keep the
            // flattened value.
            Core.copyTo(oldV, intensity, gaussianMask)
            oldV.release()

            firstMask.release()
            gaussianMask.release()
            whiteMask.release()
            whiteMaskF.release()

            // The old V is freed before being replaced. After this point vChannel must not be
            // used.
            hsvChannels[2].release()
            hsvChannels[2] = intensity

            merge(hsvChannels, hsvSrc)
            val result = Mat()
            cvtColor(hsvSrc, result, Imgproc.COLOR_HSV2RGB)
            hsvSrc.release()
            // This also frees intensity, because it is now part of the channel list.
            hsvChannels.forEach { ch -> ch.release() }

            val white = Mat(result.size(), result.type(), Scalar(255.0, 255.0, 255.0))
            Core.copyTo(white, result, mask)
            white.release()
            mask.release()

            applyGamma(result, 0.85)
            // src gets the same gamma as result so the two blend on the same curve.
            applyGamma(src, 0.85)
            val smoothed = Mat()
            // The enhanced image contributes only 10 percent. The gamma-adjusted original
            // dominates.
            addWeighted(src, 0.9, result, 0.1, 0.0, smoothed)
            normalize(smoothed, smoothed, 0.0, 255.0, NORM_MINMAX)
            result.release()
            src.release()

            val gray = Mat()
            cvtColor(smoothed, gray, Imgproc.COLOR_RGB2GRAY)
            // The gray image is converted back to three equal channels so callers still receive an
            // RGB-shaped Mat.
            cvtColor(gray, origSrc, Imgproc.COLOR_GRAY2RGB)
            normalize(origSrc, origSrc, 0.0, 255.0, NORM_MINMAX)

            smoothed.release()
            gray.release()

            // This second squaring pass plus gamma 1.75 further darkens mid-tones against the
            // white background.
            normalizeImage(origSrc)
            applyGamma(origSrc, 1.75)
        }
    }

}
