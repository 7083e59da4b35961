/*
 * Runs a document scanner screen. A Camera2 preview on a TextureView is paired with a YUV
 * ImageReader whose listener runs on a background HandlerThread. processFrame uses OpenCV at half
 * resolution to find a four-sided page outline, refines its sides and posts corners to the UI
 * thread through uiHandler. On the UI side, animatePoints smooths the corners, and
 * processDetectedQuad and updateDetection draw the outline. Once the corners and zoom hold steady,
 * updateDetection calls startCapture, which hands the corners to a single-thread executor. State
 * is shared through plain fields; lock and animating are atomic flags and animateZoom synchronizes
 * on zoomLock. onCreate must start the background thread, create the handlers, build the fallback
 * corners and build the Gabor kernels before any frame arrives.
 */
package com.landaren.scanner

import app.analytics.AnalyticsLogger
import app.scanner.AdsInitListener
import app.scanner.BannerEventListener
import app.scanner.BorderScanTask
import app.scanner.CameraActionTask
import app.scanner.CameraClickListener
import app.scanner.CameraImageListener
import app.scanner.CameraOpenedCallback
import app.scanner.CameraTouchListener
import app.scanner.ContourAnalysis
import app.scanner.CornerAnimListener
import app.scanner.DetectionPoster
import app.scanner.DialogCancelListener
import app.scanner.DocumentInfo
import app.scanner.FilterAdapter
import app.scanner.FilterApplyTask
import app.scanner.FilterItem
import app.scanner.FilterSelectCallback
import app.scanner.FilterType
import app.scanner.MultiTaskRunnable
import app.scanner.PageSelectListener
import app.scanner.PermissionClickListener
import app.scanner.PinchZoomListener
import app.scanner.PreviewSessionCallback
import app.scanner.PreviewSurfaceListener
import app.scanner.ResultDisplayTask
import app.scanner.ReviewRequestTask
import app.scanner.RoundedBackgroundDrawable
import app.scanner.ScanAdapter
import app.scanner.ScanAnimListener
import app.scanner.ScanItem
import app.scanner.StabilityState
import app.scanner.TextStyler
import app.scanner.ZoomAnimatorListener
import compat.PermissionCompat
import detection.DetectionResult
import rating.RatingManager
import util.ListUtils

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.content.ContentValues
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraExtensionCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore
import android.util.Log
import android.util.Range
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.MobileAds

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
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
import org.opencv.core.CvException
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.imgproc.Imgproc.cvtColor

/**
 * Scanner screen that owns the camera session, the frame-by-frame page detection state, the
 * outline overlay, and the result view with its page strip and filter bar. Every listener and task
 * it creates receives this instance. Its fields are plain vars touched from the main thread and
 * from work running on the camera background handler and the executors.
 */
class CameraActivity : AppCompatActivity() {

    /**
     * Preview target. startCamera sets its SurfaceTexture buffer to previewSize and wraps it in
     * the preview Surface, and resetScan wraps it again for each new session.
     */
    lateinit var textureView: TextureView
    lateinit var captureButton: Button
    lateinit var rotateButton: Button
    private lateinit var editButton: Button
    /**
     * Assigned in initScanner and again in openCamera. startCamera and findBackCameraId query it.
     */
    lateinit var cameraManager: CameraManager
    /**
     * Back camera id chosen by findBackCameraId inside startCamera.
     */
    lateinit var cameraId: String
    /**
     * Null until the device is opened. resetScan builds a new session only while it is set, and
     * onDestroy closes and clears it.
     */
    var cameraDevice: CameraDevice? = null
    /**
     * Handler on backgroundThread's looper, created in onCreate. Camera opening, session creation,
     * the frame listener and repeating requests all run through it, so it must exist before
     * startCamera.
     */
    lateinit var backgroundHandler: Handler
    var previewHandler: Handler? = null
    /**
     * Live-analysis reader at 1920 x 1080 YUV, created in startCamera; at most four Images can be
     * acquired from it at once. resetScan adds its surface to each new session and requires it to
     * be non-null.
     */
    var imageReader: ImageReader? = null
    // The still-capture reader (JPEG or YUV at maxResolution)
    var captureImageReader: ImageReader? = null
    lateinit var imageView: ImageView
    /**
     * Holds at most the contour of the last accepted detection, at detection scale. It is cleared
     * after 15 misses, mapped to preview scale by processDetectedQuad, and copied into each
     * capture job by startCapture.
     */
    var contours = ArrayList<MatOfPoint>()
    /**
     * Centred fallback frame at detection scale, built by resetCorners. It is shown after 15
     * misses or while no preview runs, and orderCorners returns it when corners coincide.
     */
    lateinit var fallbackCorners: Array<Point>
    lateinit var autocropButton: ImageView

    lateinit var circleButton: ImageView
    lateinit var scrollView: ScrollView

    lateinit var resultView: LinearLayout
    lateinit var scanImageView: ImageView
    /**
     * Sides last passed to animatePoints. processDetectedQuad draws straight edges between corners
     * when this does not hold four.
     */
    var availableItems: List<List<Point>> = emptyList()
    /**
     * The five filter choices shown in the filter bar, built in onCreate.
     */
    lateinit var filterItems: List<FilterItem>
    /**
     * Page strip adapter over historyList. resetScan recycles its cached filter bitmaps.
     */
    lateinit var scanAdapter: ScanAdapter
    private lateinit var bottomRecyclerView: RecyclerView

    var captureSession: CameraCaptureSession? = null
    var captureRequestBuilder: CaptureRequest.Builder? = null
    /**
     * Fixed preview and analysis size. It also sets the aspect ratio selectPreviewSize looks for
     * and the frame adjustZoom fits outlines into.
     */
    val previewSize = android.util.Size(1920, 1080)
    /**
     * Stops a second camera permission request while one is pending; onRequestPermissionsResult
     * clears it.
     */
    private var permissionRequested = false
    /**
     * Frames seen since the last resetScan. The detection interval, brightness sampling (every 4th
     * frame) and exposure steps (every 14th) are all taken modulo this count.
     */
    private var frameCounter: Int = 0

    /**
     * When cornerHistory last received outlines. processDetectedQuad drops the history once this
     * is more than 1000 ms old.
     */
    private var lastFrameTime: Long = 0
    private var lastUpdateTime: Long = 0

    private var hasTouchedView = false
    // CameraTouchListener keeps the last touch point here
    var viewX = 0f
    var viewY = 0f
    private var offsetX = 0f
    /**
     * Vertical translation of the result image, kept within minTranslateY..maxTranslateY by
     * updateImageTransform.
     */
    var offsetY = 0f

    var isTorchOn = false
    private var tempBitmap: Bitmap? = null
    lateinit var flashButton: ImageView

    var currentRotation = 0

    /**
     * Set in startCamera to whether the camera offers the HDR extension.
     */
    var isFocused = false

    lateinit var scanRecycler: RecyclerView
    private lateinit var cameraCharacteristics: CameraCharacteristics

    /**
     * Bitmap saved when the storage permission is granted.
     */
    var previewBitmap: Bitmap? = null

    /**
     * Set by processFrame to whether the exposure compensation index is above 5.
     */
    var isProcessing = false
    private var transformCounter = 0

    /**
     * Fetched in resetCorners. While the keyguard is locked, processFrame drops frames unseen.
     */
    lateinit var keyguardManager: KeyguardManager
    /**
     * Latest ContourAnalysis from analyzeCorners, refreshed on every 4th frame. Its
     * averageBrightness drives the exposure compensation steps.
     */
    var cameraCallback: ContourAnalysis? = null

    var isEnabled = false

    /**
     * Pinch detector for the result view, with PinchZoomListener as its callback.
     */
    lateinit var scaleGestureDetector: ScaleGestureDetector
    private var translateX = 0f
    private var translateY = 0f
    /**
     * Together with minTranslateY, minTranslateX and maxTranslateY, these are the bounds
     * updateImageTransform computes for the result image's translation.
     */
    var maxTranslateX = 0f
    var minTranslateY = 0f
    private var touchDistance = 0f

    /**
     * Size of the most recent camera frame, set by processFrame. It is 0 until then, and
     * resetCorners uses 100 in that case.
     */
    var imageWidth = 0
    var imageHeight = 0

    /**
     * Exposure compensation last applied, in camera steps. processFrame moves it and resets it to
     * 0 after 15 misses.
     */
    private var exposureIndex: Int = 0
    var exposureTime = 0L
    /**
     * Allowed compensation values read in startCamera. Null leaves the index unclamped.
     */
    private var exposureCompensationRange: Range<Int>? = null
    lateinit var horizontalScrollView: HorizontalScrollView
    /**
     * While the result view is shown, back calls finishCapture if this is set and resetScan
     * otherwise.
     */
    var isCapturing = false

    /**
     * Shutter pulse animation, built on the first capturable detection and reused. It is started
     * again on each new capturable stretch.
     */
    var animatorSet: AnimatorSet? = null

    private var fadeAnimator: ValueAnimator? = null
    private var scaleAnimator: ValueAnimator? = null
    private lateinit var overlayView: View

    /**
     * Overlay drawing surface for updateDetection, which draws nothing while it is null or empty.
     * onDestroy releases it.
     */
    var frameMat: Mat? = null

    lateinit var filterAdapter: FilterAdapter

    private val rotations = ArrayList<Int?>()
    /**
     * Two-thread pool, shut down in onDestroy.
     */
    val executorService: ExecutorService = Executors.newFixedThreadPool(2)
    /**
     * Thread behind backgroundHandler. It is started in onCreate and its looper is quit in
     * onDestroy.
     */
    private val backgroundThread = HandlerThread("CameraBackground")
    /**
     * Displayed corners at preview scale. resetCorners seeds them from the fallback frame,
     * animatePoints replaces them with each smoothed target, and startCapture scales them back to
     * detection scale.
     */
    var cornerPoints: Array<PointF> = arrayOf(PointF(), PointF(), PointF(), PointF())
    private var historySize = 2

    // Single worker with a short queue; frames that do not fit are dropped
    val executor = ThreadPoolExecutor(
        1, 1, 5L, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>(2),
        ThreadFactory { runnable -> Thread(runnable) }
    ).apply {
        rejectedExecutionHandler = ThreadPoolExecutor.DiscardPolicy()
    }
    /**
     * With maxAngle, this sets the exposure step in processFrame: the divisor there is measureStep
     * / 3 = 0.1.
     */
    private val measureStep = 0.3
    /**
     * Corners of the last accepted quad at detection scale. They are shown again for misses within
     * the hold period.
     */
    var lastCorners: Array<Point> = arrayOf(Point(), Point(), Point(), Point())
    private val topLeftCorner = Point()
    private val topRightCorner = Point()
    private val bottomRightCorner = Point()
    private val bottomLeftCorner = Point()
    /**
     * Outlines kept by processDetectedQuad at preview scale. They are replaced on each frame that
     * yields some and dropped after a second without. adjustZoom fits the zoom to them, and
     * processFrame adjusts zoom and exposure only while the list is non-empty.
     */
    var cornerHistory = ArrayList<MatOfPoint>()

    // Maps sensor orientation onto the preview
    val transformMatrix = Matrix().apply {
        postRotate(-90.0f)
        postScale(-1.0f, -1.0f)
    }
    var isAutoCrop = true
    private var previousCorners: Array<Point> = emptyArray()
    var detecting = false
    var isButtonsVisible = true
    private val focusTimeout = 500L
    /**
     * Fit-to-view scale of the result image from fitImageToScroll. fitScale is the scale
     * updateImageTransform applies, and fitImageToScroll resets it to baseScale.
     */
    var baseScale = 1f
    var fitScale = 1f
    // Upper bound of the result view's pinch zoom (PinchZoomListener)
    val aspectRatio = 1.7f
    private var isFirstFrame = true
    /**
     * Counters for updateDetection. stableFrames counts down steady-corner calls from 10 and
     * zoomStableFrames counts down steady-zoom calls from 100; lastPoints and lastZoom hold the
     * previous values.
     */
    val cropSettings = StabilityState().apply {
        stableFrames = 10
        lastZoom = 1.0f
        zoomStableFrames = 100
    }
    /**
     * Remembered best quad at preview scale that animatePoints blends new corners with.
     * setDetectionMode empties it.
     */
    var edgePoints: Array<PointF> = emptyArray()
    /**
     * Weight of the new corners in the displayed target. The remembered quad gets the remaining
     * 0.65.
     */
    val blendFactor: Float = 0.35f
    private val centerRatio = 0.5f
    var appliedFilterName: String = ""
    /**
     * Pages shown by scanAdapter. retakeScan never removes the last entry and treats one entry or
     * fewer as no pages.
     */
    val historyList = ArrayList<ScanItem>()
    /**
     * Request code whose grant makes onRequestPermissionsResult save previewBitmap.
     */
    val storagePermissionRequestCode = 200
    val TAG = "ScannerCamera"
    /**
     * Size picked by selectPreviewSize, or null when none qualifies.
     */
    var maxResolution: android.util.Size? = null
    /**
     * Milliseconds the capturable state must last in updateDetection before startCapture runs.
     */
    private val debounceDelay = 100L
    /**
     * Brightness that processFrame steers exposure compensation towards; see the exposure step
     * there.
     */
    private val maxAngle = 180.0
    private val angleTolerance = 15.0
    private var zoomLevel = 1.0f
    /**
     * When set, updateDetection never treats corners as stable, so it neither pulses the shutter
     * nor captures.
     */
    val lock = AtomicBoolean(false)
    private val frameIntervalMillis: Long = 100L

    var captureCorners: Array<Point> = arrayOf(
        Point(0.0, 0.0),
        Point(0.0, 0.0),
        Point(0.0, 0.0),
        Point(0.0, 0.0)
    )
    var currentScale: Float = 0f

    /**
     * Tells updateDetection whether the shutter pulse has already started for the current stretch.
     * processFrame clears it on each accepted quad and sets it when showing the fallback frame.
     */
    var hasDetection = false
    /**
     * Zoom ratio last applied or being animated. adjustZoom assigns it on the UI thread, and
     * animateZoom starts its animation from it.
     */
    var cameraZoom = 1f
    /**
     * Horizontal translation of the result image. fitImageToScroll centres it and
     * updateImageTransform clamps it.
     */
    var focusDistance = 0f
    /**
     * Degrees the sensor is mounted at, read in startCamera. updateDetection turns the overlay by
     * this amount.
     */
    var sensorOrientation = 0
    /**
     * Overlay bitmap allocated on the first successful draw and reused, so it keeps that first
     * size.
     */
    var overlayBitmap: Bitmap? = null

    /**
     * Time the current capturable stretch began in updateDetection, or null when no stretch is
     * running.
     */
    var lastTimestamp: Long? = null

    var animator: ValueAnimator? = null
    var frameCount = 0
    lateinit var characteristics: CameraCharacteristics
    var secondaryAnimator: ValueAnimator? = null
    var handler: Handler? = null
    /**
     * missedFrameCount counts consecutive frames without an accepted quadrilateral. A success resets it
     * to 0.
     */
    var missedFrameCount = 0
    // Detection runs on frames resized by this factor: a 1920x1080 frame becomes 960x540
    val scaleFactor: Double = 0.5

    var captureRequested = false
    var previewStarted = false
    var detectionTimestamp: Long? = null
    var zoomScale = 0f
    var capturedImages: ArrayList<*>? = null
    /**
     * Main-thread handler, created in onCreate. Background code posts its UI work through it.
     */
    lateinit var uiHandler: Handler
    /**
     * The fallback frame's four edges, built by resetCorners.
     */
    lateinit var fallbackSides: List<List<Point>>
    var lastFrame: Mat? = null
    /**
     * Detection interval in frames: processFrame analyses a frame only when frameCounter is a
     * multiple of this value.
     */
    var exposureLimit = 0
    var minZoomScale = 0f
    // true while a preview session runs, which is also when a still capture can be taken
    var isPreviewRunning = false
    /**
     * Sides matched to the last accepted corners. They are reused together with lastCorners during
     * the hold period.
     */
    var detectedSides: List<List<Point>> = emptyList()
    var maxZoomScale = 0f

    /**
     * Banner found in onCreate, configured and loaded by loadAd, and destroyed in onDestroy.
     */
    var bannerAdView: BannerAdView? = null
    /**
     * Shutter dimming animation from startScanAnimation. showResult cancels it.
     */
    var scanAnimator: ValueAnimator? = null
    var detectionCount: Int = 0
    /**
     * Whether the page on screen came from auto-capture; set by showResult.
     */
    var isAutoCaptured: Boolean = false
    var captureSize: android.util.Size? = null
    var doneButton: Button? = null
    lateinit var saveButton: ImageView
    var filterButton: Button? = null
    lateinit var panel: View
    var skipExitDialog: Boolean = false
    var captureStartTime: Long? = null
    var zoomAnimator: ValueAnimator? = null
    var lastZoomTime: Long = 0
    /**
     * Cleared when a scan restarts or when the tap hint is shown.
     */
    var recentDetections = ArrayList<Any>()
    var isFirstScan: Boolean = false
    val frameInterval: Long = 0L
    var baseZoom: Float = 0f
    /**
     * Selects the hint in showCaptureHint: hold-still in auto mode, tap-to-scan otherwise.
     */
    var isAutoMode: Boolean = false
    /**
     * Monitor that animateZoom holds while it replaces zoomAnimator.
     */
    val zoomLock = Any()
    /**
     * Length of each zoom animation, in milliseconds.
     */
    val zoomAnimationDuration: Long = 300L

    var minTranslateX = 0f
    var maxTranslateY = 0f

    /**
     * Gabor kernels built in onCreate. detectDocumentContour throws if this list is empty, so it
     * must be ready before the first frame.
     */
    lateinit var gabor: ArrayList<Mat>

    lateinit var deleteButton: Button
    lateinit var retakeButton: Button
    lateinit var filterRecycler: RecyclerView
    lateinit var nextButton: Button
    val cameraPermissionRequestCode = 100
    /**
     * Milliseconds for each corner-moving animation in animatePoints.
     */
    val animationDuration = 120L
    lateinit var detectedImageView: ImageView
    /**
     * True from startCapture until resetScan. While it is set, processFrame skips detection and
     * animatePoints returns early.
     */
    val animating = AtomicBoolean(false)
    /**
     * Score of the remembered quad, out of 5. It decays by 5% on each animatePoints call that has
     * a remembered quad.
     */
    var bestScore = 0f
    /**
     * Weight of the new corners when animatePoints updates the remembered quad.
     */
    val maxArea = 0.75f
    var lastCornerPoints: Array<Point>? = null
    /**
     * Document settings passed with the first page strip entry; isPageAligned starts false.
     */
    lateinit var currentDocument: DocumentInfo
    /**
     * Toast used for hints and messages. It is created in onCreate before anything can show a
     * hint.
     */
    lateinit var customToast: TextStyler
    /**
     * Set in onCreate and passed to the banner in loadAd.
     */
    var adUnitId: String = ""

    var previewState = 0

    /**
     * Created on first access.
     */
    val ratingManager by lazy { RatingManager(this) }

    /**
     * Runs on the UI thread (postUiUpdate posts it there) and does two jobs per call. First it
     * tracks whether the corners have settled and the zoom has held; it starts the shutter pulse
     * and, after the debounce delay, calls startCapture. Then it redraws the outline into
     * frameMat, rotates it by sensorOrientation and shows it in detectedImageView. docPoints is
     * only checked for having four entries. The outline is built from detectedCorners, and
     * allContours supplies the snapping target.
     */
    fun updateDetection(
        docPoints: List<List<Point>>,
        detectedCorners: Array<Point>,
        allContours: ArrayList<MatOfPoint>
    ) {
        val drawingMat = frameMat
        // Nothing happens, not even the stability bookkeeping, until frameMat has a real size and
        // both inputs carry four entries.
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
            // A decrement needs every corner to move more than 0.1 px and none more than 15 px
            // since the last call. A jump above 15 px restarts the count at 10. A call where some
            // corner stayed within 0.1 px leaves the count unchanged. So ten qualifying calls,
            // counting 10 down to 0, make isStable true.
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
            if (withinRange && allMoved) {
                state.stableFrames--
            } else if (!withinRange) {
                state.stableFrames = 10
            }
            // Copies are stored, so the next comparison uses this call's coordinates even if the
            // caller's Point objects change afterwards.
            state.lastPoints = detectedCorners.map { Point(it.x, it.y) }.toTypedArray()
            isStable = state.stableFrames <= 0
        } else {
            // First call after a reset: it only records the corners and arms the countdown.
            state.lastPoints = detectedCorners.map { Point(it.x, it.y) }.toTypedArray()
            state.stableFrames = 10
            isStable = false
        }

        // While lock is set the corners never count as stable, which blocks the pulse and
        // auto-capture below.
        isStable = isStable && !lock.get()

        var isZoomStable = false
        if (isStable) {
            // Once the corners are steady, the hold-still or tap hint is removed.
            if (customToast.shown) {
                customToast.dismissToast()
            }

            // Zoom must stay within 1x..5x and unchanged for enough frames
            val zoom = cameraZoom
            // On API 30 and newer the zoom ratio must stay within 0.01 of its previous value for
            // 100 calls, and a value outside 1..5 resets that count. For example, zoom 2.0 on
            // every call reaches zoomStableFrames 0 after 100 calls, while a change to 2.02
            // restarts at 100. Below API 30 zoom always counts as stable, and any exception counts
            // as unstable.
            isZoomStable = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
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

        // hasDetection makes the pulse start only on the transition into the capturable state. It
        // stays set until processFrame accepts the next quad and clears it.
        if (canAutoCapture && !hasDetection) {
            customToast.dismissToast()

            // The pulse animators are built once and cached in animatorSet; later transitions
            // restart the same set.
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
            // The colour filter is cleared so the pulsing button shows its own colours.
            circleButton.clearColorFilter()
            animatorSet?.start()
            hasDetection = true
        } else if (!canAutoCapture && hasDetection) {
            // Losing the capturable state while the pulse runs schedules another pass with the
            // current cornerPoints.
            postUiUpdate()
        }

        // Debounce. The first capturable call only records the time. A later capturable call at
        // least 100 ms after it triggers startCapture, provided lock is clear and no result is on
        // screen, and the timer is cleared either way. For example, calls at t = 0 and t = 120 ms
        // capture on the second call; a non-capturable call at t = 60 ms would restart the wait.
        if (canAutoCapture) {
            if (lastTimestamp == null) {
                lastTimestamp = System.currentTimeMillis()
            } else {
                val detectionDuration =
                    System.currentTimeMillis() - lastTimestamp!!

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

        // Clears the overlay to fully transparent, so only this call's outline stays visible.
        drawingMat.setTo(Scalar(0.0, 0.0, 0.0, 0.0))

        // Each edge gets its corner plus four evenly spaced points towards the next corner
        val polyPoints = ArrayList<Point>()
        // The result is 20 points, with corners at indexes 0, 5, 10 and 15. For an edge from (0,
        // 0) to (100, 0) the points are (0, 0), (20, 0), (40, 0), (60, 0) and (80, 0); the end
        // corner is added as the start of the next edge.
        var corner = 0
        while (corner < 4) {
            val start = detectedCorners[corner]
            corner++
            val end = detectedCorners[corner % 4]
            polyPoints.add(start)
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
            // Corners (every fifth point) stay exactly where detection put them; only the
            // in-between points may move.
            if (index % 5 != 0) {
                var minDist = Double.MAX_VALUE
                var nearest: Point? = null
                // Only the first contour in allContours is searched. With none, nearest stays null
                // and the point is kept.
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
                // Points within 3 px of the contour stay put. Beyond that the pull grows with the
                // gap and is capped at 5 px. A nearest point 4 px away gives factor 0.5 and a 2 px
                // move; one 10 px away gives factor 1 and a 10 px offset, which is scaled down to
                // 5 px.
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

        // The 20 points form one closed polygon, drawn as the outline.
        val edgeContour =
            MatOfPoint(*snappedPoints.toTypedArray())

        val contourList =
            arrayListOf(edgeContour)

        // A drawing failure returns early and leaves the previous overlay on screen.
        try {
            Imgproc.drawContours(
                drawingMat,
                contourList,
                -1,
                Scalar(98.0, 210.0, 178.0, 255.0),
                3,
                Imgproc.LINE_AA
            )
        } catch (e: CvException) {
            return
        }
        // Released once its lines are drawn into drawingMat.
        edgeContour.release()

        try {

            // The overlay is turned by sensorOrientation before display. At 90 it is rotated
            // clockwise, so a w x h Mat becomes h x w.
            val rotatedMat = Mat()
            when (sensorOrientation) {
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

            // Allocated on the first successful draw and reused afterwards, so it keeps that first
            // rotated size.
            if (overlayBitmap == null) {
                overlayBitmap = Bitmap.createBitmap(
                    rotatedMat.cols(),
                    rotatedMat.rows(),
                    Bitmap.Config.ARGB_8888
                )
            }

            Utils.matToBitmap(rotatedMat, overlayBitmap!!)
            rotatedMat.release()

            // A CvException in the rotation or conversion leaves the earlier overlay in place.
            detectedImageView.setImageBitmap(overlayBitmap)
        } catch (e: CvException) {
        }
    }

    /**
     * Converts density-independent pixels to whole pixels, rounding to nearest: 6 dp at density
     * 2.75 is 16.5, which rounds to 17.
     */
    fun dpToPx(dp: Int): Int {
        return (dp * this.resources.displayMetrics.density).roundToInt()
    }

    /**
     * Fits the result image inside scrollView, centred, and resets both scroll positions before
     * updateImageTransform applies the matrix. Example: a 1000 x 2000 drawable in a 500 x 800 view
     * gives scale min(0.5, 0.4) = 0.4. The image is then 400 x 800, focusDistance (the horizontal
     * offset) is 50 and offsetY is 0.
     */
    fun fitImageToScroll() {

        val drawable =
            scanImageView.getDrawable() ?: return

        val viewWidth = scrollView.getWidth().toFloat()
        val viewHeight = scrollView.getHeight().toFloat()

        // Layout may not have run yet. With a zero size on either side the method reposts itself
        // instead of computing a zero scale.
        if (
            viewWidth > 0f &&
            viewHeight > 0f &&
            drawable.intrinsicWidth > 0 &&
            drawable.intrinsicHeight > 0
        ) {
            val scale = Math.min(
                viewWidth / drawable.intrinsicWidth,
                viewHeight / drawable.intrinsicHeight
            )

            // fitScale is the scale updateImageTransform uses, so setting it here discards any
            // earlier zoom.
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

    /**
     * Reports whether a one-pixel-wide line (a 1 x n row when isRow, an n x 1 column otherwise)
     * has more than runRequired pixels darker than darknessThreshold in channel 0. Only the middle
     * 60% is checked, so a 100-pixel row is tested at indexes 20 to 79. The dark pixels need not
     * be adjacent, and exactly runRequired is not enough.
     */
    fun hasDarkEdgePixels(
        lineMat: Mat,
        isRow: Boolean,
        darknessThreshold: Double,
        runRequired: Int
    ): Boolean {

        var count = 0

        val range =
            if (isRow) {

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

        return count > runRequired
    }

    /**
     * Returns the largest size offered in both YUV and JPEG whose aspect ratio is within 0.01 of
     * previewSize and whose longer side is at most 8000. Without such a size it returns the
     * largest common size under the same 8000 limit, whatever its ratio. Returns null when there
     * is no map, no common size, or every common size is over the limit.
     */
    fun selectPreviewSize(characteristics: CameraCharacteristics): android.util.Size? {
        // Without a stream configuration map there is nothing to choose from.
        val map = characteristics.get (
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
        ) ?: return null


        val yuvSizes = map.getOutputSizes(ImageFormat.YUV_420_888)?.toList() ?: emptyList()
        val jpegSizes = map.getOutputSizes(ImageFormat.JPEG)?.toList() ?: emptyList()

        // Only sizes offered for both YUV and JPEG qualify, matched by width and height.
        val commonSizes = yuvSizes.filter { yuv ->
            jpegSizes.any { jpeg -> jpeg.width == yuv.width && jpeg.height == yuv.height }
        }

        if (commonSizes.isEmpty()) return null


        // targetRatio is 1920 / 1080, about 1.778. A 4000 x 2250 size (1.7778) passes the filter
        // below; 4000 x 3000 (1.333) does not and can only come back through the fallback.
        val targetRatio = previewSize.width.toFloat() / previewSize.height.toFloat()

        val filteredSizes = commonSizes.filter { size ->
            val ratio = size.width.toDouble() / size.height.toDouble()
            val maxDim = maxOf(size.width, size.height)
            (abs(ratio - targetRatio) < 0.01 && maxDim <= 8000)
        }

        // Largest by pixel count. If no size has the preview's ratio, the largest common size with
        // both sides up to 8000 is returned instead.
        return filteredSizes.maxByOrNull { it.width * it.height } ?: run {
            commonSizes.filter { maxOf(it.width, it.height) <= 8000 }
                .maxByOrNull { it.width * it.height }
        }
    }

    /**
     * Builds the fallback frame: a rectangle with a 1.414 side ratio, centred in the
     * detection-scale frame with 7% padding and its left edge shifted right by 5% of the margin.
     * It fills fallbackCorners, fallbackSides, lastCorners and cornerPoints, and also fetches
     * keyguardManager, which processFrame reads. Example for a 1920 x 1080 frame: w = 960 and h =
     * 540, padded to 825.6 x 464.4. The ratio is 1.778, so the width shrinks to 656.7, and c1 =
     * (159.25, 37.8).
     */
    fun resetCorners() {
        // Zero width or height means no frame has arrived yet, and 100 x 100 is used instead.
        if(imageWidth == 0 || imageHeight == 0) {
            imageWidth = 100
            imageHeight = 100
        }
        val w = imageWidth * scaleFactor
        val h = imageHeight * scaleFactor

        val padding = 0.07

        var frameWidth = w * (1 - 2 * padding)
        var frameHeight = h * (1 - 2 * padding)

        val ratio = frameWidth / frameHeight
        // Shrinks the longer side so the frame has the 1.414 ratio. For a 2000 x 2000 image at
        // scaleFactor 0.5, the padded 860 x 860 becomes 860 x 608.2.
        if(ratio > 1.414) {
            frameWidth = frameHeight * 1.414
        }
        else {
            frameHeight = frameWidth / 1.414
        }

        // Corners go clockwise on screen from top-left: c1 top-left, c2 top-right, c3
        // bottom-right, c4 bottom-left. This is the winding isValidQuad accepts.
        val c1 = Point((w - frameWidth) / 2.0 * 1.05, (h - frameHeight) / 2.0)
        val c2 = Point(frameWidth + c1.x, c1.y)
        val c3 = Point(frameWidth + c1.x, frameHeight + c1.y)
        val c4 = Point(c1.x, frameHeight + c1.y)

        val c = arrayOf(c1, c2, c3, c4)
        val edges = listOf(listOf(c1, c2), listOf(c2, c3), listOf(c3, c4), listOf(c4, c1))


        // Clamped into the detection frame.
        val resetCorners = fitPointsToScreen(c)

        fallbackSides = edges

        fallbackCorners = resetCorners
        lastCorners = resetCorners
        // cornerPoints is at preview scale, so each corner is divided by scaleFactor: c1 (159.25,
        // 37.8) becomes (318.5, 75.6).
        cornerPoints = resetCorners.map {
            PointF(
                it.x.toFloat() * (1f / scaleFactor.toFloat()),
                it.y.toFloat() * (1f / scaleFactor.toFloat())
            )
        }.toTypedArray()
        keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
    }

    /**
     * Accepts four corners only if every pair is at least 100 * scaleFactor (50 px) apart. Each
     * turn between consecutive sides must also be within 25 degrees of 90 or 270, and the four
     * turns must add up to within 30 of 360.
     */
    fun isValidQuad(corners: Array<Point>): Boolean {
        if (corners.size != 4) return false

        val minDistance = 100.0 * scaleFactor
        for (i in 0..3) {
            for (j in i+1..3) {
                if(distance(corners[i], corners[j]) < minDistance) return false
            }
        }


        // Turn angle at corner i + 1, measured from side AB to side BC and wrapped into 0..360.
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

        // With y pointing down, corners in top-left, top-right, bottom-right, bottom-left order
        // turn by 90 at each corner. For example, (0,0) to (100,0) to (100,100) gives atan2(100,
        // 0) - atan2(0, 100) = 90. The reverse order turns 270 four times.
        val max1 = 90.0
        val max2 = 270.0

        if(!ang.isNullOrEmpty()) {
            for (anga in ang) {
                if(!(minOf(abs(anga - max1), abs(anga - max2)) <= 25)) return false
            }
        }

        // The sum check rejects the reverse order: 4 x 270 = 1080 is 720 away from 360, while 4 x
        // 90 passes. So only quads in the top-left, top-right, bottom-right, bottom-left winding
        // are accepted.
        val sum = ang.sum()
        val sumDist = abs(sum - 360)
        if(sumDist > 30) return false

        return true
    }

    /**
     * Opens the back camera for live analysis. It reads the camera's characteristics, picks
     * maxResolution, sizes the preview buffer and creates the YUV ImageReader whose listener runs
     * on backgroundHandler. It then asks CameraManager to open the device, giving
     * CameraOpenedCallback the preview Surface. It needs the camera permission and a ready
     * SurfaceTexture, which is why onResume calls it only when textureView is available. Without
     * permission it returns at once.
     */
    @SuppressLint("MissingPermission", "LongLogTag")
    fun startCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            return


        // A CameraAccessException while choosing the camera ends the call before anything is
        // created.
        try {
            cameraId = findBackCameraId()
            characteristics = cameraManager.getCameraCharacteristics(cameraId)

            // Extension queries need API 31. On older devices or on failure the set is null and
            // isFocused ends up false.
            val extensions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    val extChars = cameraManager.getCameraExtensionCharacteristics(cameraId)
                    extChars.supportedExtensions
                } catch (e: Exception) { null }
            } else null

            isFocused = (extensions != null && CameraExtensionCharacteristics.EXTENSION_HDR in extensions)

        } catch (e: CameraAccessException) {
            return
        }

        // Null when the camera offers no common YUV/JPEG size within the limits.
        maxResolution = selectPreviewSize(characteristics)

        Log.d(TAG, "Max resolution: ${maxResolution.toString()}")

        try {
            exposureCompensationRange = characteristics.get (
                CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE
            )

            characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)?.toFloat()
        } catch (e: Exception) { null }

        try {
            // 0 is used when the key is missing.
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            Log.d(TAG, "Ориентация сенсора: $sensorOrientation градусов")


            val sizes = characteristics
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
                .getOutputSizes(SurfaceTexture::class.java)!!
            Log.d(TAG, "Доступные разрешения: ${sizes.toList().toString()}")

            // An unsupported size is only logged. Preview and ImageReader are still configured at
            // previewSize.
            if (!sizes.contains(previewSize)) {
                Log.w(TAG, "previewSize ${previewSize.width}x${previewSize.height} не поддерживается камерой")
            }

            // The TextureView buffer is set to 1920 x 1080 so preview and analysis frames share
            // one size.
            textureView.surfaceTexture?.setDefaultBufferSize(previewSize.width, previewSize.height)

            val texture = textureView.surfaceTexture
            val surface = Surface(texture)

            // At most four Images can be acquired from this reader at once, so each must be closed
            // after use.
            imageReader = ImageReader.newInstance (
                previewSize.width,
                previewSize.height,
                ImageFormat.YUV_420_888,
                4
            )

            // The listener is called on the background thread, so frame work stays off the UI
            // thread.
            imageReader?.setOnImageAvailableListener(CameraImageListener(this, 0), backgroundHandler)

            // Opening is asynchronous: CameraOpenedCallback receives the device later on
            // backgroundHandler, together with the Surface built above.
            cameraManager.openCamera (
                cameraId,
                CameraOpenedCallback(this, surface),
                backgroundHandler
            )
        } catch (e: CameraAccessException) {
            // The camera is left closed when it cannot be accessed
        }
    }

    /**
     * Places a scan on a white 210 x 297 mm page bitmap (2066 x 2923 px). It returns the page
     * together with a message when the scan was turned, or null otherwise. largeBitmap is
     * recycled, so the caller must not use it afterwards.
     */
    fun fitToPage(largeBitmap : Bitmap) : Pair<Bitmap, String?> {
        // Page size: 210 x 297 mm at 250 px per inch
        val pageWidth = (52500 / 25.4).toInt()
        // 74250 / 25.4 = 2923.2, truncated to 2923; the width works out to 2066.
        val pageHeight = (74250 / 25.4).toInt()

        var message : String? = null

        // Scans more than 1.35 times as wide as tall are turned 90 degrees to portrait. A 3000 x
        // 2000 scan (ratio 1.5) becomes 2000 x 3000, and the page_rotated message is returned.
        val landscape = largeBitmap.width.toFloat() / largeBitmap.height > 1.35f
        val uprightBitmap = if (landscape) {
            val matrix = Matrix().apply { postRotate(90f) }
            Bitmap.createBitmap (
                largeBitmap, 0, 0,
                largeBitmap.width, largeBitmap.height,
                matrix, true).also { message = getString(R.string.page_rotated) }
        } else { largeBitmap }

        val pageBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(pageBitmap)

        canvas.drawColor(Color.WHITE)

        val imageRatio = uprightBitmap.width.toFloat() / uprightBitmap.height.toFloat()
        val pageRatio = pageWidth.toFloat() / pageHeight.toFloat()
        // Relative gap between the scan's shape and the page's shape (2066 / 2923, about 0.707). A
        // 2000 x 2900 scan (0.690) differs by about 2.4% and takes the first branch.
        val ratioDifference = Math.abs(imageRatio - pageRatio) / pageRatio

        // Near-page-shaped scans are scaled to fit, centred, and drawn one pixel larger than the
        // scaled size on every side.
        if (ratioDifference < 0.1f) {
            val scale = Math.min(pageWidth.toFloat() / uprightBitmap.width, pageHeight.toFloat() / uprightBitmap.height)

            val scaledWidth = (uprightBitmap.width * scale).toInt()
            val scaledHeight = (uprightBitmap.height * scale).toInt()

            val xOffset = (pageWidth - scaledWidth) / 2f
            val yOffset = (pageHeight - scaledHeight) / 2f

            canvas.drawBitmap(
                uprightBitmap, null,
                RectF(xOffset - 1f, yOffset - 1f, xOffset + scaledWidth + 1f, yOffset + scaledHeight + 1f),
                null
            )
        } else {
            // Other shapes are scaled to 70% of the page height (2046 px), and shrunk further only
            // if that makes them wider than the page. A 1000 x 1000 scan becomes 2046 x 2046,
            // centred with offsets 10 and 438.5.
            val scale = (pageHeight * 0.7f).toInt().toFloat() / uprightBitmap.height

            var scaledWidth = (uprightBitmap.width * scale).toInt()
            var scaledHeight = (uprightBitmap.height * scale).toInt()

            if (scaledWidth > pageWidth) {
                val adjustedScale = pageWidth.toFloat() / uprightBitmap.width.toFloat()
                scaledWidth = (uprightBitmap.width * adjustedScale).toInt()
                scaledHeight = (uprightBitmap.height * adjustedScale).toInt()
            }

            val xOffset = (pageWidth - scaledWidth) / 2f
            val yOffset = (pageHeight - scaledHeight) / 2f

            val destRect = RectF(xOffset, yOffset, xOffset + scaledWidth, yOffset + scaledHeight)

            val filterPaint = Paint().apply {
                isFilterBitmap = true
            }

            canvas.drawBitmap(uprightBitmap, null, destRect, filterPaint)
        }

        // The rotated copy is recycled only when it is a separate bitmap; largeBitmap is recycled
        // in every case.
        if(uprightBitmap !== largeBitmap) uprightBitmap.recycle()
        largeBitmap.recycle()

        return Pair(pageBitmap, message)
    }

    /**
     * Colour document filter, applied in place on dst, which must be a 3-channel 8-bit RGB Mat. It
     * blends a brightened, denoised copy with the original through a lighting weight map, boosts
     * saturation and brightness, and sharpens. It then runs a second vignette and gamma pair,
     * mixes in the page mask from applyScanMask and finishes with enhanceContrast. center selects
     * 1 px vignette bands instead of the wider border settings.
     */
    fun enhanceDocument(dst: Mat, center: Boolean) {
        Core.normalize(dst, dst, 0.0, 255.0, Core.NORM_MINMAX)

        val base = Mat()
        dst.copyTo(base)


        // applyScanMask runs a full detection on the frame and returns a new Mat, which this
        // method releases at the end.
        val mask = applyScanMask(dst)

        // base keeps the normalized pixels, brightened with gamma 1.9 (128 becomes about 177).
        applyGamma(base, 1.9)

        val top = Mat()
        dst.copyTo(top)


        // top becomes 0.4 mask + 0.6 top + 30, saturating at 255: a pixel of 100 over a mask of
        // 200 gives 170.
        Core.addWeighted(mask, 0.4, top, 0.6, 30.0, top)
        for (i in 0 until 2) {
            denoise(top)
        }

        // center keeps the first vignette to 1 px bands. Otherwise it uses 95 px of desaturation
        // and 25 px of whitening.
        if(center) {
            applyVignette(top, 1, 1)
        } else {
            applyVignette(top, 95, 25)
        }

        // A blurred grey copy of top, scaled to 0..1, becomes the per-pixel weight map for the
        // blend below.
        val baseGray = Mat()
        if(top.channels() == 3) Imgproc.cvtColor(top, baseGray, Imgproc.COLOR_RGB2GRAY)
        else top.copyTo(baseGray)

        val baseGrayF = Mat()
        baseGray.convertTo(baseGrayF, CvType.CV_32F, 1.0 / 255.0)

        Imgproc.GaussianBlur(baseGrayF, baseGrayF, org.opencv.core.Size(21.0, 21.0), 5.0)
        baseGray.release()

        val mmr = Core.minMaxLoc(baseGrayF)

        // Keeps every weight inside 0..1.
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

        // invBlurredF is 1 - weight, the share the untouched base receives.
        val invBlurredF = Mat()
        val ones = Mat(blurredF.size(), blurredF.type(), org.opencv.core.Scalar(1.0, 1.0, 1.0))
        Core.subtract(ones, blurredF, invBlurredF)
        ones.release()

        // Per pixel the result is (0.9 top + 0.1 base) * w + base * (1 - w). Bright areas (w near
        // 1) follow the processed copy and dark ones keep the original. For example, top 200, base
        // 100 and w 0.5 give 95 + 50 = 145.
        Core.addWeighted(result2, 0.9, result, 0.1, 0.0, topF)

        Core.multiply(topF, blurredF, topF)
        Core.multiply(result, invBlurredF, result)
        Core.add(topF, result, topF)

        // Back to 8-bit, saturating anything outside 0..255.
        topF.convertTo(dst, CvType.CV_8U)

        val finalBgr = dst

        // In HSV, saturation is multiplied by 1.8 and value by 1.2, with 8-bit products capped at
        // 255. S of 100 becomes 180, and V of 220 becomes 255.
        val tempM = Mat()
        Imgproc.cvtColor(finalBgr, tempM, Imgproc.COLOR_RGB2HSV)

        val channelsTemp = ArrayList<Mat>()
        Core.split(tempM, channelsTemp)

        val sChannelTemp = channelsTemp[1]
        val saturationIncreaseFactor = 1.8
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

        // Second pass: sharpen, brighten with gamma 2.7, apply the border vignette, then darken
        // with gamma 0.3 (128 becomes about 26).
        sharpenImage(dst)
        applyGamma(dst, 2.7)

        // Otherwise 95 px edge and 40 px periphery bands are used.
        if(center) {
            applyVignette2(dst, 1, 1)
        } else {
            applyVignette2(dst, 95, 40)
        }

        applyGamma(dst, 0.3)
        // The mask is brightened with gamma 2.7 and contributes 60% of the final mix.
        applyGamma(mask, 2.7)

        Core.addWeighted(dst, 0.4, mask, 0.6, 0.0, dst)
        mask.release()
        // Final stretch to the full range, followed by the levels clip.
        enhanceContrast(dst)
    }

    /**
     * Processes one camera frame: finds the document quadrilateral, refines its sides and
     * corners and posts the result to the UI thread.
     */
    fun processFrame(image: Image) {
        // The frame size is stored before anything else; resetCorners and the preview-scale
        // mappings depend on it.
        try {
            val imgW = image.width
            val imgH = image.height
            imageWidth = imgW
            imageHeight = imgH
        } catch (e: Exception) {
            return
        }
        // The first frame gives the real size, so the fallback frame that onCreate built at 100 x 100 is rebuilt
        if (isFirstFrame) {
            isFirstFrame = false
            resetCorners()
        }

        // While the device is locked, frames are closed unseen. keyguardManager is lateinit, so
        // any failure to read it is ignored and the frame is processed.
        try {
            if (this.keyguardManager.isKeyguardLocked) {
                image.close()
                return
            }
        } catch (e: Exception) {
        }

        // Counts every frame, analysed or not. The modulo checks here and in the detection branch
        // use it.
        val frameIndex = ++frameCounter

        // Without a running preview session no detection happens; see the tail of the method.
        if (isPreviewRunning) {
            // Only every exposureLimit-th frame is analysed (with 2: frames 2, 4, 6 and so on),
            // and none while a capture is animating. The other frames are closed straight away.
            val runDetection = frameIndex % exposureLimit == 0 && !animating.get()
            if (runDetection) {
                // yuvImageToMat returns an RGB Mat, or an empty one on failure, in which case the
                // frame is skipped.
                val rgbaMat = yuvImageToMat(image)
                image.close()
                if (rgbaMat.empty()) {
                    return
                }

                // Detection works at half size: a 1920 x 1080 frame becomes 960 x 540, averaged
                // with INTER_AREA.
                val smallMat = Mat()
                Imgproc.resize(rgbaMat, smallMat, Size(), scaleFactor, scaleFactor, Imgproc.INTER_AREA)
                rgbaMat.release()

                // detectDocumentContour changes and releases the Mat it is given, so an untouched
                // copy is kept for brightness sampling in analyzeCorners.
                val originalMat = smallMat.clone()

                // detection.image is always an empty Mat here and is only released. score is the
                // contour area in pixels.
                val detection = detectDocumentContour(smallMat)
                val corners = detection.image
                val area = detection.score
                val contour = detection.contour

                val result: Triple<List<List<Point>>, Array<Point>, Double>

                // Rejected when no contour came back or it covers under 1% of the frame, which is
                // under 5184 px on a 960 x 540 frame.
                if (contour == null || contour.empty() || area < smallMat.cols() * smallMat.rows() * 0.01) {
                    corners.release()

                    missedFrameCount++
                    detectionTimestamp = null

                    // For up to 14 misses in a row the last accepted outline is held. From the
                    // 15th miss on, the fallback frame is shown, exposure compensation returns to
                    // 0, the pulse stops and adjustZoom runs.
                    if (missedFrameCount < 15) {
                        originalMat.release()
                        result = Triple(detectedSides, lastCorners, 0.0)
                    } else {
                        hasDetection = true
                        try {
                            contours.clear()
                            applyExposure(0)
                            stopAnimation()
                        } catch (e: Exception) {
                        }
                        adjustZoom()
                        originalMat.release()
                        result = Triple(fallbackSides, fallbackCorners, 0.0)
                    }
                } else {
                    // The labelled run lets the three reject paths below return their own Triple
                    // early.
                    result = run detection@{
                        // The accepted contour replaces the list; processDetectedQuad and
                        // startCapture read it.
                        contours = arrayListOf(contour)

                        val rawCorners = contour.toList()
                        // Resampling spacing: 1/300 of the contour length.
                        val step = rawCorners.zipWithNext { a, b -> distance(a, b) }.sum() / 300

                        // With a step of 1/300 of the contour length, a contour 2400 px long gets
                        // a point every 8 px. A contour of four points or fewer is used as it is.
                        val contourPoints: List<Point> = if (rawCorners.isEmpty()) {
                            emptyList()
                        } else if (rawCorners.size > 4) {
                            // Resample the contour at evenly spaced points along its length.
                            val smoothed = mutableListOf<Point>()
                            // Walks the contour summing segment lengths, and emits a point each
                            // time the running length passes the next multiple of step. t is where
                            // that multiple falls inside the current segment. With step 8, a first
                            // segment of length 20 yields points at 8 and 16 along it.
                            smoothed.add(rawCorners[0])
                            val iterations = rawCorners.size
                            var accumulated = 0.0
                            var threshold = step
                            for (i in 1 until iterations) {
                                val prev = rawCorners[i - 1]
                                val curr = rawCorners[i]
                                val segLen = distance(prev, curr)
                                accumulated += segLen
                                while (accumulated >= threshold) {
                                    val t = (threshold - (accumulated - segLen)) / segLen
                                    val x = prev.x + (curr.x - prev.x) * t
                                    val y = prev.y + (curr.y - prev.y) * t
                                    val newPoint = Point(x, y)
                                    smoothed.add(newPoint)
                                    threshold += step
                                }
                            }
                            // Point compares by coordinates, so the last contour point is appended
                            // only if resampling did not already end on it.
                            if (smoothed.last() != rawCorners.last()) {
                                smoothed.add(rawCorners.last())
                            }
                            smoothed
                        } else {
                            rawCorners
                        }

                        // Split the contour into four consecutive runs, one per side.
                        val groupSize = contourPoints.size / 4
                        // Each quarter of the resampled contour is taken as one side. With 301
                        // points groupSize is 75, and the sides cover 0..74, 75..149, 150..224 and
                        // 225..300; the last side takes the remainder.
                        val groups = mutableListOf<List<Point>>()

                        for (i in 0 until 4) {
                            val s = i * groupSize
                            val e = (if (i == 3) contourPoints.size else (i + 1) * groupSize) - 1

                            var pts: List<Point>
                            // When s is not below e, which is possible with very few points, the
                            // side wraps around: the tail from s is joined to the head up to e.
                            if (s < e) {
                                pts = contourPoints.subList(s, e + 1)
                            } else {
                                val tail = contourPoints.subList(s, contourPoints.size)
                                val head = contourPoints.subList(0, e + 1)
                                pts = tail + head
                            }
                            // A line fit needs two points. A side with fewer becomes the pair at s
                            // and e.
                            if (pts.size < 2) {
                                pts = listOf(
                                    contourPoints[s],
                                    contourPoints[e % contourPoints.size]
                                )
                            }
                            groups.add(pts)
                        }

                        // Any side still short of two points counts as a miss, with the same
                        // hold-then-fallback rule as above.
                        if (groups.any { it.size < 2 }) {
                            corners.release()
                            missedFrameCount++
                            originalMat.release()
                            detectionTimestamp = null
                            if (missedFrameCount < 15) {
                                return@detection Triple(detectedSides, lastCorners, 0.0)
                            }
                            hasDetection = true
                            contours.clear()
                            applyExposure(0)
                            stopAnimation()
                            adjustZoom()

                            return@detection Triple(fallbackSides, fallbackCorners, 0.0)
                        }

                        if (groups.size != 4) {
                            throw IllegalArgumentException("Ожидается 4 стороны, получено ${groups.size}")
                        }

                        // Each side gets a fitted line together with the points it was fitted to.
                        // The fitLine output holds direction vx, vy and a point x0, y0.
                        val fittedSides = mutableListOf<Pair<Mat, List<Point>>>()
                        for (pts in groups) {
                            if (pts.size < 2) {
                                throw IllegalArgumentException("Сторона должна содержать хотя бы 2 точки")
                            }
                            val maxAngleRad = Math.toRadians(10.0)
                            if (pts.size < 2) {
                                throw IllegalArgumentException("Сторона должна содержать хотя бы 2 точки, получено ${pts.size}")
                            }

                            // Sides are cut into chunks of 10 points. A side of 10 or fewer points
                            // is fitted directly; longer sides are checked for chunks that bend
                            // away from the main direction.
                            val chunks = pts.chunked(10)
                            val bestPair: Pair<Mat, List<Point>>
                            if (chunks.size == 1) {
                                val floatMat = MatOfPoint2f(*pts.toTypedArray())
                                val linePair = Mat(4, 1, CvType.CV_32F)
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
                                        // Chunk direction as an angle in radians, taken from the
                                        // fitted direction vector.
                                        val dx = chunkLine.get(0, 0)[0]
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
                                    // Angles are bucketed in 10-degree steps, round(angle /
                                    // 0.1745). The fullest bucket gives the mean direction, and
                                    // chunks more than 10 degrees from it are dropped. For
                                    // example, angles 0.02, 0.03 and 0.5 rad fall in buckets 0, 0
                                    // and 3, so the mean is 0.025 and the third chunk goes.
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
                                    // The aligned chunks are used for the fit only if their points
                                    // span at least 20% of the side's length; otherwise all points
                                    // are fitted.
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

                        // Point lists and line Mats are split out in side order, which the corner
                        // loops index by i.
                        val uniquePointLists = fittedSides.map { it.second }
                        val uniqueFittedPairs = fittedSides.map { it.first }

                        // Corner i joins side i and side i + 1, so corner 0 ends side 0 and starts
                        // side 1. intersectLines is used when lineIntersection yields null.
                        val initialCorners = Array(4) { i ->
                            val line1 = uniqueFittedPairs[i]
                            val line2 = uniqueFittedPairs[(i + 1) % 4]
                            lineIntersection(line1, line2)
                                ?: intersectLines(uniquePointLists[i], uniquePointLists[(i + 1) % 4], line1, line2)
                        }

                        // Keep only the side points lying inside the quadrilateral (ray casting).
                        val clippedGroups = mutableListOf<List<Point>>()

                        // Edges whose ends share a y never toggle, so the division never meets a
                        // zero denominator. A point lying exactly on an edge may count either way.
                        for ((index, pts) in uniquePointLists.withIndex()) {
                            val clippedPts = mutableListOf<Point>()
                            for (point in pts) {
                                var inside = false
                                for (i in 0 until 4) {
                                    val a = initialCorners[i]
                                    val b = initialCorners[(i + 1) % 4]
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
                            // A side left with fewer than two inside points is replaced by a
                            // segment: both corners if no point remains, otherwise the first
                            // remaining point and the end corner.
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

                        // Lines are refitted to the clipped points, which leaves out points lying
                        // beyond the first-pass corners.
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
                                ?: intersectLines(clippedGroups[i], clippedGroups[(i + 1) % 4], line1, line2)
                        }

                        // Corners are put into top-left, top-right, bottom-right, bottom-left
                        // order; see orderCorners in the companion.
                        val orderedCorners = orderCorners(this, refinedCorners)

                        // For each edge pick the side whose end points match the corners, else a straight segment.
                        val segments = mutableListOf<List<Point>>()
                        for (i in 0 until 4) {
                            val corner1 = orderedCorners[i]
                            val corner2 = orderedCorners[(i + 1) % 4]
                            // A side matches when its first point is within 10 px of corner i and
                            // its last point within 10 px of corner i + 1.
                            val matchedGroup = clippedGroups.firstOrNull { group ->
                                val start = group.firstOrNull() ?: Point(0.0, 0.0)
                                val end = group.lastOrNull()
                                distance(start, corner1) < 10.0 &&
                                    distance(end ?: Point(0.0, 0.0), corner2) < 10.0
                            }
                            segments.add(matchedGroup ?: listOf(corner1, corner2))
                        }
                        detectedSides = segments.toList()

                        // All fitted line Mats are released only after both rounds of corner
                        // intersection have used them.
                        for (pair in uniqueFittedPairs) pair.release()
                        for (pair in finalFitted) pair.release()

                        val sides = detectedSides
                        // An invalid shape counts as a miss, with the same hold-then-fallback
                        // rule.
                        if (!isValidQuad(orderedCorners)) {
                            corners.release()
                            missedFrameCount++
                            originalMat.release()
                            detectionTimestamp = null
                            if (missedFrameCount < 15) {
                                return@detection Triple(detectedSides, lastCorners, 0.0)
                            }
                            hasDetection = true
                            contours.clear()
                            applyExposure(0)
                            stopAnimation()
                            adjustZoom()

                            return@detection Triple(fallbackSides, fallbackCorners, 0.0)
                        }

                        // Accepted: hasDetection is cleared so updateDetection can start the pulse
                        // again, and the miss count restarts.
                        hasDetection = false
                        lastCorners = orderedCorners.copyOf()
                        val cornersCopy = orderedCorners.copyOf()

                        missedFrameCount = 0
                        corners.release()
                        // Zoom and exposure are adjusted only while processDetectedQuad has kept
                        // outlines in cornerHistory.
                        if (!lastCorners.isNullOrEmpty()) {
                            val history: ArrayList<MatOfPoint>? = cornerHistory
                            if (history != null && history.size > 0) {
                                try {
                                    adjustZoom()

                                    // Brightness is sampled when frameCounter, which counts every
                                    // frame, is a multiple of 4. With exposureLimit 2 that is
                                    // every other analysed frame.
                                    if (frameCounter % 4 == 0) {
                                        cameraCallback = analyzeCorners(lastCorners, originalMat)
                                    }

                                    originalMat.release()

                                    // Step the exposure index towards the target brightness.
                                    if (frameCounter % 14 == 0) {
                                        val metrics = cameraCallback
                                        if (metrics != null && metrics.averageBrightness > 0.0) {
                                            val brightness = metrics.averageBrightness
                                            // The divisor is 0.3 / 3 = 0.1, and maxAngle (180) is
                                            // the brightness target. A brightness of 185 gives
                                            // delta = 50, so the index drops by 50 before
                                            // clamping; with a range of -12..12 it ends at -12. A
                                            // brightness of 180.05 gives delta 0 (0.5 truncated)
                                            // and no change.
                                            val divisor = measureStep / 3
                                            val delta = ((brightness - maxAngle) / divisor).toInt()

                                            if (abs(delta) > 0) {
                                                var newIndex = exposureIndex
                                                newIndex -= delta
                                                // Without a known range the index is not bounded.
                                                val minIndex = exposureCompensationRange?.lower ?: Int.MIN_VALUE
                                                val maxIndex = exposureCompensationRange?.upper ?: Int.MAX_VALUE
                                                val clamped = newIndex.coerceIn(minIndex, maxIndex)
                                                applyExposure(clamped)
                                            }
                                        }
                                    }

                                    // isProcessing mirrors whether the current index is above 5.
                                    isProcessing = exposureIndex > 5
                                } catch (e: Exception) {
                                }
                            }
                        }

                        // An accepted detection carries its area; the miss paths return 0.0.
                        Triple(sides, orderedCorners, area)
                    }
                }

                val (resultSides, resultCorners, resultArea) = result
                smallMat.release()
                if (resultArea != 0.0) {
                    isValidQuad(resultCorners)
                }
                // Results always reach the UI through DetectionPoster on uiHandler, with 1 here
                // and 0 in the no-preview path below.
                uiHandler.post(DetectionPoster(this, resultSides, resultCorners, resultArea, 1))

                return
            } else {
                image.close()
                return
            }
        }

        // No preview session: the frame is closed and the fallback frame is posted on every
        // exposureLimit-th frame. hasDetection is set so that updateDetection does not start the
        // pulse.
        image.close()
        missedFrameCount = 0
        hasDetection = true
        if (frameCounter % exposureLimit == 0) {
            val latestPoints = fallbackSides
            val cornersForPoster = fallbackCorners
            uiHandler.post(DetectionPoster(this, latestPoints, cornersForPoster, 0.0, 0))
        }
    }

    /**
     * Posts CameraActionTask mode 1 to the UI thread.
     */
    fun notifyUi() {
        uiHandler.post(CameraActionTask(this, 1))
    }


    /**
     * Leaves the result view and restarts live scanning. It clears the capture flag first so
     * processFrame resumes detection, and frees the adapter's cached filter bitmaps. It then
     * restores the camera screen's views, closes the old session and opens a new one on the
     * preview surface and both readers. Both imageReader and captureImageReader must be set; a
     * failure there is swallowed and no session is created. CameraActionTask 0 follows 700 ms
     * later.
     */
    fun resetScan() {
        animating.set(false)
        try {
            recentDetections.clear()
        } catch (e: Exception) {
        }
        notifyUi()
        // The bitmaps are recycled and cleared together, so no recycled bitmap stays reachable
        // from the adapter.
        scanAdapter.apply {
            colorBitmap?.recycle()
            blackAndWhiteBitmap?.recycle()
            lightBitmap?.recycle()
            grayBitmap?.recycle()
            colorBitmap = null
            blackAndWhiteBitmap = null
            lightBitmap = null
            grayBitmap = null
        }

        customToast.dismissToast()
        // Restores the preview buffer size to previewSize before the new session is built on this
        // surface.
        textureView.surfaceTexture?.setDefaultBufferSize(previewSize.width, previewSize.height)
        resultView.visibility = View.GONE
        panel.visibility = View.GONE
        showCaptureHint()
        circleButton.visibility = View.VISIBLE
        autocropButton.visibility = View.VISIBLE
        saveButton.visibility = View.VISIBLE
        // The shutter dimming animation restarts, and the frame and detection counters go back to
        // 0.
        startScanAnimation()
        frameCounter = 0
        detectionCount = 0
        isFirstScan = true
        // With isPreviewRunning false, processFrame shows the fallback frame and skips detection
        // until the flag is set again.
        captureSession?.close()
        captureSession = null
        isPreviewRunning = false

        try {
            val device = cameraDevice
            if (device != null) {
                val surfaces = listOf(
                    Surface(textureView.surfaceTexture),
                    imageReader!!.surface,
                    captureImageReader!!.surface
                )
                device.createCaptureSession(surfaces, PreviewSessionCallback(this), backgroundHandler)
            }
        } catch (e: Exception) {
        }

        uiHandler.postDelayed(CameraActionTask(this, 0), 700)
    }

    /**
     * Drops the selected page and returns to the camera. The last entry of historyList is never
     * removed; with the last entry selected nothing happens. With three entries and index 0
     * selected, entry 0 goes, two remain and index 0 stays selected. If one entry or fewer remain,
     * the selection goes to 0.
     */
    fun retakeScan() {
        AnalyticsLogger.getInstance().logEvent(null, "RETAKE")
        val pos = scanAdapter.selectedIndex
        if (pos < historyList.size - 1) {
            historyList.removeAt(pos)
            if (historyList.size <= 1) {
                resetScan()
                scanAdapter.selectedIndex = 0
            } else {
                // The index stays unless it now points at the last entry, in which case it moves
                // back by one. With 4 entries and index 2 selected, removal leaves 3 entries and
                // index 1.
                val newPos = if (pos < historyList.size - 1) pos else pos - 1
                scanAdapter.selectedIndex = newPos
            }
            scanAdapter.notifyDataSetChanged()
            resetScan()
        }
    }

    /**
     * Writes a two-thirds-size JPEG of bitmap into the shared Pictures collection through
     * MediaStore. The name is Scan_ followed by month-day_hourminutesecond, the tag and .jpg. The
     * input bitmap is left to the caller; only the scaled copy is recycled.
     */
    fun saveBitmap(tag: String, bitmap: Bitmap) {
        val fileName = "Scan_${SimpleDateFormat("MM-dd_HHmmss", Locale.getDefault()).format(Date())}_$tag.jpg"
        // Each side is divided by 1.5 and truncated: 3000 x 4000 becomes 2000 x 2666.
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width / 1.5).toInt(), (bitmap.height / 1.5).toInt(), true)
        // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, as the MediaStore columns
        // expect.
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
            put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
        }
        val contentResolver = contentResolver
        var uri: Uri? = null
        try {
            uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            uri?.let { contentResolver.openOutputStream(it)?.use { stream ->
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            }}
        } catch (e: Exception) {
            // Removes the row inserted above so a failed write leaves no empty entry, then lets
            // the caller tell the user.
            uri?.let { contentResolver.delete(it, null, null) }
            throw e
        } finally {
            scaledBitmap.recycle()
        }
    }

    /**
     * Returns the first back-facing camera, otherwise the first camera listed; at least one camera
     * is expected.
     */
    fun findBackCameraId(): String {
        for (id in cameraManager.cameraIdList) {
            val facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
            if (facing == CameraCharacteristics.LENS_FACING_BACK) return id
        }
        return cameraManager.cameraIdList[0]
    }

    /**
     * Posts FilterApplyTask, so the filter runs on the UI thread after the current message.
     */
    fun applyFilter(filterType: FilterType) {
        uiHandler.post(FilterApplyTask(this, filterType, 0))
    }

    /**
     * Sets exposure compensation, in units of the camera's compensation step, and reissues the
     * repeating request. exposureIndex is updated even when no session exists, and camera errors
     * are ignored.
     */
    fun applyExposure(value: Int) {
        try {
            exposureIndex = value
            captureRequestBuilder?.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value)
            // Without a session the request is not rebuilt.
            captureSession?.setRepeatingRequest(captureRequestBuilder!!.build(), null, backgroundHandler)
        } catch (ignored: CameraAccessException) {
        } catch (ignored: IllegalStateException) {
        }
    }

    /**
     * Animates the camera zoom ratio towards targetZoom, clamped to 1..5, over
     * zoomAnimationDuration with a linear curve. Calls are serialised by zoomLock, and a new
     * target cancels the running animation.
     */
    fun animateZoom(targetZoom: Float) {
        synchronized(zoomLock) {
            try {
                val clampedZoom = targetZoom.coerceIn(1.0f, 5.0f)

                // Skip if a running animation already heads to nearly the same zoom
                val currentAnim = zoomAnimator
                if (currentAnim != null && currentAnim.isRunning) {
                    // The value compared is where the running animation is now, so a target of
                    // 2.05 is skipped while the animation stands at 2.0.
                    val endValue = currentAnim.animatedValue as? Float
                    if (endValue != null && abs(endValue - clampedZoom) < 0.1f) {
                        return
                    }
                }

                currentAnim?.cancel()

                // Starts from cameraZoom, so a cancelled animation continues from wherever the
                // zoom had reached.
                val animator = ValueAnimator.ofFloat(cameraZoom, clampedZoom).apply {
                    duration = zoomAnimationDuration
                    interpolator = LinearInterpolator()
                    addUpdateListener(ScanAnimListener(this@CameraActivity, 1))
                    addListener(ZoomAnimatorListener(this@CameraActivity, clampedZoom))
                }
                // Starting and storing both happen under zoomLock, so the next call sees this
                // animator.
                animator.start()
                zoomAnimator = animator
            } catch (ignored: Exception) {
            }
        }
    }


    /**
     * Sizes a sticky banner to the full screen width in dp and loads it; nothing happens without
     * bannerAdView. On a 1080 px wide screen at density 2.75 the width is 392.7, rounded to 393.
     */
    fun loadAd() {
        bannerAdView?.let { bannerAdView ->
            bannerAdView.setAdUnitId(adUnitId)
            val displayMetrics = bannerAdView.resources.displayMetrics
            val adWidth = displayMetrics.widthPixels / displayMetrics.density
            val adSize = adWidth.roundToInt()
            bannerAdView.setAdSize(BannerAdSize.stickySize(this, adSize))
            bannerAdView.setBannerAdEventListener(BannerEventListener(5, this))

            val adRequest = AdRequest.Builder().build()
            bannerAdView.loadAd(adRequest)
        }
    }


    /**
     * Needs the camera permission. It gets CameraManager and, when the TextureView is ready, calls
     * attachSurfaceListener; otherwise it installs PreviewSurfaceListener mode 1.
     */
    fun openCamera() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        cameraManager = getSystemService(CAMERA_SERVICE) as CameraManager
        if (textureView.isAvailable) {
            attachSurfaceListener()
        } else {
            textureView.surfaceTextureListener = PreviewSurfaceListener(this, 1)
        }
    }


    /**
     * Shows the hint for the current mode with a 1,000,000 ms duration, so it stays until
     * dismissed; updateDetection dismisses it once the corners settle. Nothing is shown over the
     * result view.
     */
    fun showCaptureHint() {
        try {
            if (resultView.visibility == View.VISIBLE) return
        } catch (ignored: Exception) {
        }
        if (isAutoMode) {
            val message = getString(R.string.hint_hold_still)
            customToast.showToast(message, false, 1000000, true)
        } else {
            try {
                recentDetections.clear()
            } catch (ignored: Exception) {
            }
            val message = getString(R.string.hint_tap_scan)
            customToast.showToast(message, false, 1000000, true)
        }
    }

    /**
     * Asks before leaving the scanner. Both buttons and cancelling are handled by listener objects
     * given this activity, and skipExitDialog suppresses the dialog.
     */
    fun showExitDialog() {
        if (skipExitDialog) return
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.exit_title))
        builder.setMessage(getString(R.string.exit_message))
        builder.setPositiveButton(getString(R.string.exit), PermissionClickListener(this, 0))
        builder.setNegativeButton(getString(R.string.cancel), PermissionClickListener(this, 1))
        builder.setOnCancelListener(DialogCancelListener(this))
        builder.create().show()
    }

    /**
     * Shows a captured page; a call while the result view is visible is ignored. missedFrameCount
     * is pushed far past 15, so any frame without a quad goes straight to the fallback frame. The
     * shutter dimming stops, and ResultDisplayTask builds the view on the UI thread.
     */
    fun showResult(bitmap: Bitmap, isAuto: Boolean) {
        if (resultView.visibility == View.VISIBLE) {
            return
        }
        missedFrameCount = 10000000
        scanAnimator?.cancel()
        isAutoCaptured = isAuto
        uiHandler.post(ResultDisplayTask(isAuto, bitmap, this))
    }

    /**
     * Nudges the camera zoom by 0.03 per call so that the outlines in cornerHistory, at preview
     * scale, fill about 96% of the 1920 x 1080 frame. Zoom ratio control needs API 30, so older
     * devices skip it.
     */
    fun adjustZoom() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Node corners
            if (cornerHistory.isNotEmpty()) {
                val cornerHistory = cornerHistory.flatMap { mat -> mat.toList() }
                val minX = cornerHistory.minOf { it.x }
                val maxX = cornerHistory.maxOf { it.x }
                val minY = cornerHistory.minOf { it.y }
                val maxY = cornerHistory.maxOf { it.y }
                val nodeWidth = maxX - minX
                val nodeHeight = maxY - minY

                val mesWidth = previewSize.width.toDouble()
                val mesHeight = previewSize.height.toDouble()
                // 0.96 of the frame, leaving a 2% margin on each side.
                val targetRatio = 1 - (0.02 * 2)
                // Zoom that fits the nodes into the frame, with a small buffer, limited to 1..6
                val scale: Float =
                    if (nodeWidth > 0 && nodeHeight > 0)
                        ((min(mesWidth * targetRatio / nodeWidth, mesHeight * targetRatio / nodeHeight)).toFloat() * 1.07f)
                            .coerceIn(1f, 6f)
                    else 1f

                // Example: outlines spanning 800 x 450 give min(1843.2 / 800, 1036.8 / 450) =
                // 2.304, times 1.07 = 2.465. At cameraZoom 1.0 the difference is -1.465, beyond
                // 0.15, so target is -0.03 and the new zoom is 1.03. Differences of 0.15 or less
                // leave the zoom alone.
                val diffScale = cameraZoom - scale
                if (abs(diffScale) > 0.15f) {
                    var target =
                        if (diffScale > 0f) {
                            if (abs(diffScale) < 0.10f) 0.01f else 0.03f
                        } else {
                            if (abs(diffScale) < 0.10f) -0.01f else -0.03f
                        }
                    // Even when more zoom is wanted, outlines within 2% of a frame edge (for
                    // example minX under 38.4 px) turn the step into a 0.03 zoom-out.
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

                    // target is subtracted: a negative target raises the zoom and a positive one
                    // lowers it.
                    val computedTargetZoom = cameraZoom - target

                    if (target != 0f) {
                        // The new value is computed from the zoom read now but assigned on the UI
                        // thread, where setZoomRatio runs.
                        uiHandler.post {
                            cameraZoom = computedTargetZoom
                            setZoomRatio(cameraZoom)
                        }
                    }

                }
            }
        }
    }

    /**
     * Installs a listener whose callbacks do nothing, and only if the texture is not yet
     * available. Returning true from onSurfaceTextureDestroyed lets the TextureView release the
     * SurfaceTexture.
     */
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

                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true
                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
            }
        }
    }

    /**
     * Redraws from UI state: availableItems, the current cornerPoints and no contours, so no
     * snapping takes place.
     */
    fun postUiUpdate() {
        uiHandler.post {
            updateDetection(
                availableItems,
                cornerPoints.map { p -> Point(p.x.toDouble(), p.y.toDouble()) }.toTypedArray(),
                ArrayList()
            )
        }
    }

    /**
     * UI-thread step between corner smoothing and drawing. It maps detected edges and contours
     * from detection scale to preview scale, keeps only the contours lying in a ring around the
     * quad as cornerHistory for adjustZoom, and passes everything to updateDetection. cornerPoints
     * are already at preview scale and are not mapped.
     */
    fun processDetectedQuad() {

        // Gather mapping constants
        val inverseScale = 1f / scaleFactor.toFloat()
        // With frames the size of the preview both ratios are 1, so (100, 50) maps to (200, 100)
        // through inverseScale 2 alone.
        val scaleX = previewSize.width.toFloat() / imageWidth
        val scaleY = previewSize.height.toFloat() / imageHeight

        // Up-scale detection coordinates to preview coordinates for the overlay
        fun mapQuadPoint(p: Point) = Point(
            p.x * inverseScale * scaleX,
            p.y * inverseScale * scaleY
        )

        // Without four detected sides the outline is drawn as four straight edges between the
        // corners.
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
                // Each contour is copied to preview scale; the originals stay in contours.
                contours.map { mat: MatOfPoint ->
                    val contour = mat.toList()
                    val mapped = contour.map(::mapQuadPoint).toTypedArray()
                    MatOfPoint(*mapped)
                }.toCollection(ArrayList())
            } else {
                ArrayList()
            }

        // The ring filter and the history update run only with a current contour and a valid quad.
        // Otherwise the mapped contours go to updateDetection unfiltered.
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
            // Example: corners (100,100), (300,100), (300,300) and (100,300) give centre
            // (200,200). The inner quad then spans 150..250 and the outer one 50..350.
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
            mappedNodeOutlines.forEach { contourMat: MatOfPoint ->
                val contourPoints = contourMat.toList()
                // pointPolygonTest without distance returns 1 inside, 0 on the edge and -1
                // outside, so a point on the inner quad's edge also rules the contour out.
                val insideRing = contourPoints.none { point ->
                    Imgproc.pointPolygonTest(innerQuad, point, false) >= 0 ||
                            Imgproc.pointPolygonTest(outerQuad, point, false) < 0
                }

                if (insideRing) {
                    val filteredMat =
                        MatOfPoint(*contourPoints.toTypedArray())
                    tempNodeOutlines.add(filteredMat)
                }
                contourMat.release()
            }

            val currentTime = System.currentTimeMillis()
            // History older than one second is dropped before this frame's outlines are
            // considered.
            if (currentTime - lastFrameTime > 1000) {
                cornerHistory.forEach { it.release() }
                cornerHistory.clear()
            }

            // Update history and merge with temporary outlines
            if (tempNodeOutlines.isNotEmpty()) {
                // Release previous cornerHistory
                cornerHistory.forEach { it.release() }
                // History stores its own copies of the kept outlines.
                cornerHistory = tempNodeOutlines.map {
                    MatOfPoint(*it.toArray())
                }.toCollection(ArrayList())

                // Update timestamp
                lastFrameTime = currentTime
            } else if (cornerHistory.isNotEmpty()) {
                // Valid detection but no usable contours: use previous values
                tempNodeOutlines += cornerHistory.map {
                    MatOfPoint(*it.toArray())
                }
            }
            // The mapped list now holds only the ring outlines, or the remembered ones.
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

    /**
     * Applies fitScale and the current translation to scanImageView. The translation is clamped so
     * that an image larger than the view never leaves an uncovered strip, and an image smaller
     * than the view on an axis is centred on it. The view is resized to match scrollView.
     */
    fun updateImageTransform() {
        val d = scanImageView.drawable ?: return
        val w = d.intrinsicWidth * fitScale
        val h = d.intrinsicHeight * fitScale
        val sw = scrollView.width.toFloat()
        val sh = scrollView.height.toFloat()
        // Example: a 1200 px wide image in a 1000 px view may move between -200 and 0, while an
        // 800 px one is fixed at 100.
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
        focusDistance = focusDistance.coerceIn(minTranslateX, maxTranslateX)
        offsetY = offsetY.coerceIn(minTranslateY, maxTranslateY)
        scanImageView.imageMatrix = Matrix().apply {
            setScale(fitScale, fitScale)
            postTranslate(focusDistance, offsetY)
        }
        scanImageView.layoutParams = scanImageView.layoutParams.apply {
            width = scrollView.width
            height = scrollView.height
        }
    }

    /**
     * Finds the page outline in an RGB frame. It darkens saturated areas, takes the strongest
     * Gabor response, mixes it with a heavily blurred copy, then combines an adaptive threshold
     * with Canny edges. External contours are filtered by area, vertex count, squareness and fill.
     * The largest candidate is filled into a mask, cleaned by maskLargestContour and traced again.
     * Returns the largest final contour and its area, or null and 0.0. The input Mat is changed
     * and released here, so callers must not use it afterwards.
     */
    fun detectDocumentContour(inputMat: Mat): DetectionResult {
        val originalMat = inputMat

        Core.normalize(originalMat, originalMat, 0.0,255.0,  Core.NORM_MINMAX)

        // --- 1. Convertir a HSV y separar canales ---
        val image = Mat()
        Imgproc.cvtColor(originalMat,image, Imgproc.COLOR_BGR2HSV)

        val matChannels = arrayOfNulls<Mat>(3)
        val listMats = ArrayList<Mat>()
        Core.split(image, listMats)
        matChannels[0] = listMats[0]
        matChannels[1] = listMats[1]
        matChannels[2] = listMats[2]

        // --- 2. Canales S y V ---
        val aChannel = matChannels[1]
        val bChannel = matChannels[2]

        // --- 3. Convertir a float y restar al canal V una parte del canal S ---
        val aChannelFloat = Mat()
        val bChannelFloat = Mat()

        // Only S and V are used. V loses 0.2745 times S, so a strongly coloured pixel with S 255
        // and V 200 drops to 130, while white paper with S near 0 keeps its value.
        aChannel!!.convertTo(aChannelFloat, CvType.CV_32F)
        bChannel!!.convertTo(bChannelFloat, CvType.CV_32F)


        // V = max(V - (70 / 255) * S, 0)

        Core.multiply(aChannelFloat, Scalar(0.27450980392156865),aChannelFloat)
        Core.subtract(bChannelFloat,aChannelFloat,bChannelFloat)
        Core.max(bChannelFloat, Scalar(0.0),bChannelFloat)



        val bFinalMat = Mat()
        bChannelFloat.convertTo(bFinalMat, CvType.CV_8UC1)
        matChannels[2] = bFinalMat

        // --- 6. Reemplazar el canal V modificado en la imagen HSV ---
        val modifiedChannels = i4.k_2.r(matChannels)
        Core.merge(modifiedChannels, image )

        // The adjusted image is written back into originalMat, so the frame passed in now holds
        // the changed colours.
        Imgproc.cvtColor(image, originalMat, Imgproc.COLOR_HSV2BGR)

        // --- 7. Limpieza de memoria ---
        image.release()
        aChannelFloat.release()
        bChannelFloat.release()
        bFinalMat.release()

        for (m in modifiedChannels) m.release()


        Mat()
        val inputImage = originalMat
        // gabor must already hold kernels; an empty input or an empty list throws.
        val filtersList = gabor

        // 1. Valores iniciales seguros
        if (inputImage.empty()) {
            throw IllegalArgumentException("Input image is empty")
        }
        if (filtersList.isEmpty()) {
            throw IllegalArgumentException("Filters list is empty")
        }

        // 2. Crear "lienzo" negro (acumulador)
        val accum = Mat.zeros(inputImage.size(), inputImage.type())

        // 3. Iterar y superponer
        for (filter in filtersList) {
            val tempResult = Mat()

            // Filter2D acepta el propio filtro (Mat) como kernel
            Imgproc.filter2D(inputImage, tempResult, -1, filter)

            // Superponer lo "útil" (lo brillante) en el acumulador
            // Nos quedamos con el máximo valor píxel a píxel.
            Core.max(accum, tempResult, accum)

            // Liberar memoria intermedia
            tempResult.release()
        }


        //clean noise
        adjustContrast(accum)
        // Noise cleanup on the filter response: contrast x1.5, median 9, a light blur, contrast
        // again, gamma 2.5 (brightens), then median 9.
        Imgproc.medianBlur(accum,accum,9)

        Imgproc.GaussianBlur( accum, accum, Size( 3.0, 3.0 ), 3.0)
        adjustContrast(accum)
        applyGamma(
            accum,
            2.5
        )

        Imgproc.medianBlur(accum,accum,9)

        // The colour frame is blurred, brightened and median-filtered with a 31 px window, which
        // leaves only large regions. It is then averaged 50/50 with the filter response.
        Imgproc.GaussianBlur( originalMat, originalMat, Size( 3.0, 3.0 ), 15.0)
        Imgproc.GaussianBlur(originalMat, originalMat, Size(3.0, 3.0), 3.0)
        applyGamma(
            originalMat,
            2.5
        )
         Imgproc.medianBlur(originalMat,originalMat,31)

        Core.addWeighted(originalMat,0.5,accum,0.5,0.0,accum)


        Imgproc.GaussianBlur( accum, accum, Size( 3.0, 3.0 ), 3.0)
        Imgproc.GaussianBlur( accum, accum, Size( 5.0, 5.0 ), 5.0)

        // From here on the image is a single grey channel; RGB2GRAY needs a 3- or 4-channel input.
        Imgproc.cvtColor(accum,accum,Imgproc.COLOR_RGB2GRAY)
        // 3. Binarizar (Umbralizar)
        val binary = Mat()

        try {
            // Mean threshold with block 17 and C 0: a pixel turns white when it is brighter than
            // the mean of its 17 x 17 neighbourhood.
            Imgproc.adaptiveThreshold(accum, binary, 255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C , Imgproc.THRESH_BINARY, 17, 0.0)
        }catch (e: CvException){

            binary.release()
            accum.release()
            inputImage.release()
        }



        // Gamma 1.5 brightens accum before Canny; binary keeps the threshold made from the earlier
        // state.
        applyGamma(
            accum,

            1.5
        )

        // 4. Detectar bordes (Canny)
        val h_edges = Mat()

       try {
           // Canny with thresholds 0 and 150 on the brightened grey; the edge map is then dilated
           // twice.
           Imgproc.Canny(accum, h_edges, 0.0, 150.0)

           Imgproc.dilate(
               h_edges,
               h_edges,
               Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, Size(1.0, 1.0)), Point(-1.0, -1.0), 2
           )
       }catch (e: CvException){
           h_edges.release()
           binary.release()
           accum.release()
           inputImage.release()
       }






        // Edges are forced to 0 or 255, then mixed 80% edges and 20% threshold. An edge pixel on a
        // white threshold pixel gives 255, an edge alone 204, and a white threshold pixel alone
        // 51.
        Imgproc.threshold(h_edges, h_edges, 150.0, 255.0, Imgproc.THRESH_BINARY)
        try {
            Core.addWeighted(h_edges,0.8,binary,0.2,0.0,h_edges)
        } catch (e: CvException){
            h_edges.release()
            binary.release()
            accum.release()
            inputImage.release()

        }



        // accum, binary and the caller's Mat are released here; only h_edges goes on.
        binary.release()
        accum.release()
        inputImage.release()

        val smallClean: Mat = h_edges

        // The chosen candidate is filled into this mask below. If none qualifies it stays black
        // and the final search finds no contour.
        var grayForFindContours = Mat.zeros(smallClean.size(), CvType.CV_8UC1)

        val contours = ArrayList<MatOfPoint>()
        val gray = Mat()

        // Si el tipo no es válido o falla la búsqueda, se pasa directamente al enmascarado final
        run contourSearch@{
            try {
                // h_edges is single-channel, so it is copied; any other type skips to the final
                // masking.
                if (smallClean.type() == CvType.CV_8UC3) {
                    Imgproc.cvtColor(smallClean, gray, Imgproc.COLOR_RGB2GRAY)
                } else if (smallClean.type() == CvType.CV_8UC1) {
                    smallClean.copyTo(gray)
                } else {
                    return@contourSearch
                }
                Imgproc.findContours(
                    gray,
                    contours,
                    Mat(),
                    Imgproc.RETR_EXTERNAL,
                    Imgproc.CHAIN_APPROX_SIMPLE
                )
            } catch (e: CvException) {
                gray.release()
                for (c in contours) c.release()
                return@contourSearch
            } finally {
                gray.release()
            }

            val candidates = ArrayList<MatOfPoint>()


            for (cnt in contours) {
                try {

                    // Each external contour is simplified with a 3 px tolerance before the shape
                    // tests.
                    val approx = MatOfPoint2f(*cnt.toArray())
                    val approx2 = MatOfPoint2f()

                    Imgproc.approxPolyDP(approx, approx2, 3.0, true)

                    val approx3 = MatOfPoint(*approx2.toArray())
                    approx.release()
                    approx2.release()

                    val area = Imgproc.contourArea(approx3)

                    val vertices = approx3.toArray()
                    val isVertexSizeOk = vertices.size >=4 && vertices.size< 81

                    // Area must lie between 3000 and 100000 px, and the outline must have 4 to 80
                    // vertices. On a 960 x 540 frame that is from about 0.6% to about 19% of the
                    // area.
                    if (area <3000.0||area >100000||!isVertexSizeOk) {
                        approx3.release()
                        continue
                    }



                    // ===================================================================
                    // Criterio: Forma Rectangular (aspect ratio y extent)
                    // ===================================================================
                    val rect = Imgproc.minAreaRect(MatOfPoint2f(*approx3.toArray()))
                    val w = rect.size.width
                    val h = rect.size.height
                    // Width over height of the rotated bounding box must lie between 0.5 and 2, so
                    // a 300 x 100 box (3.0) is rejected.
                    val aspectRatio = w / h



                    if ((aspectRatio < 0.5 || aspectRatio > 2.0)) {
                        approx3.release()
                        continue
                    }

                    // Extent is the share of that box the contour fills, and it must exceed 0.4.
                    // Area 20000 in a 200 x 150 box gives 0.67 and passes.
                    val extent = area / (w * h)
                    if (!(extent > 0.4)) {
                        approx3.release()
                        continue
                    }

                    candidates.add(approx3) // ¡IMPORTANTE! No liberar 'approx3' aquí

                }catch (e: Exception){

                }

            }

            try{
                if (candidates.isNotEmpty()) {
                    // Only the largest candidate by area is used.
                    val largest = candidates.maxBy { Imgproc.contourArea(it) }

                    val largest2 = largest

                    if (!largest2.empty()) {


                        // Simplificar el contorno
                        var approx = MatOfPoint2f(*largest2.toArray())
                        val approx2 = MatOfPoint2f()
                        // The outline is simplified again while it has more than 50 vertices. The
                        // tolerance starts at 3 px and rises by 1 px per round, for at most 10
                        // rounds.
                        var epsilon = 3.0
                        var attempts = 0
                        while (approx.toArray().size > 50 && attempts < 10) {

                            Imgproc.approxPolyDP(approx, approx2, epsilon, true)
                            if (approx2.toArray().size > 50 && approx2.toArray().size > 4) {
                                approx.release()
                                approx = MatOfPoint2f(*approx2.toArray())
                                epsilon += 1.0
                                attempts++
                                continue
                            } else {

                                break
                            }
                        }

                        // If the simplified outline has 4 to 50 vertices it is used; otherwise the
                        // candidate is used as it was.
                        val finalMat = if (!approx2.empty()) {
                            val vertices = approx2.toArray().size
                            if (vertices < 4 || vertices > 50) {

                                MatOfPoint(*largest2.toArray())
                            } else {

                                MatOfPoint(*approx2.toArray())
                            }
                        } else {

                            MatOfPoint(*largest2.toArray())
                        }

                        val bigContours = ArrayList<MatOfPoint>()
                        bigContours.add(finalMat)

                        // The outline is filled white (thickness -1) into the mask.
                        Imgproc.drawContours(grayForFindContours, bigContours, -1, Scalar(255.0), -1)
                        approx.release()
                        approx2.release()
                        finalMat.release()
                        largest2.release()

                        // 7. Limpieza final
                        val kernelClose =
                            Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(5.0, 5.0))
                        // Closing then opening with a 5 x 5 box fills small gaps and removes
                        // specks before a slight blur.
                        Imgproc.morphologyEx(grayForFindContours, grayForFindContours, Imgproc.MORPH_CLOSE, kernelClose)
                        Imgproc.morphologyEx(grayForFindContours, grayForFindContours, Imgproc.MORPH_OPEN, kernelClose)
                        kernelClose.release()
                        // 8. Suavizado final
                        Imgproc.GaussianBlur(grayForFindContours, grayForFindContours, Size(3.0, 3.0), 0.0)
                    }
                }

            }catch (e: Exception){

            }



            for (c in contours) c.release()
            for (c in candidates) c.release()
        }

        try{
            // maskLargestContour blacks out anything beyond a band around the main region; on
            // failure the unmasked mask is traced.
            grayForFindContours = maskLargestContour(grayForFindContours)

        }catch (e: Exception){

        }




        val finalContoursList = ArrayList<MatOfPoint>()
        // A failure here returns an empty result with no contour.
        try {
            Imgproc.findContours(
                grayForFindContours,
                finalContoursList,
                Mat(),
                Imgproc.RETR_EXTERNAL,
                Imgproc.CHAIN_APPROX_SIMPLE
            )
        } catch (e: CvException) {
            // Si aquí pasa algo, limpiaremos y devolveremos vacío
            grayForFindContours.release()
            for (c in finalContoursList) c.release()
            return DetectionResult(Mat(), 0.0, null)
        }



        val finalContour: MatOfPoint?
        val finalArea: Double

        if (finalContoursList.isNotEmpty()) {
            // The largest traced outline is returned and all others are released, so the caller
            // owns only this one.
            finalContour = finalContoursList.maxBy { Imgproc.contourArea(it) }
            finalArea = Imgproc.contourArea(finalContour)
        } else {
            finalContour = null
            finalArea = 0.0
        }

        grayForFindContours.release()

        for (c in finalContoursList) {
            if (c != finalContour) {
                c.release()
            }
        }


        return DetectionResult(Mat(), finalArea, finalContour)



    }


    /**
     * Samples the document region of frame, which is at detection scale, for ContourAnalysis. It
     * returns the intersection of the quad's diagonals at full scale, and the mean of channel 0
     * over the central 60% of the corners' bounding box. It also returns that box scaled to full
     * scale. The frame processFrame passes is RGB, so channel 0 is red. Exactly four corners are
     * required.
     */
    fun analyzeCorners(corners: Array<Point>, frame: Mat): ContourAnalysis {

        require(corners.size == 4) { "Expected 4 corners" }

        // Dividing by scaleFactor maps, for example, (100, 50) to (200, 100). The centroid is in
        // this space, while the bounding box below uses the corners as given.
        val upscaledCorners = corners.map { point ->
            Point(point.x / scaleFactor, point.y / scaleFactor)
        }.toTypedArray()

        // === Centroide (intersección de diagonales) ===

        // Diagonales: P0-P2 y P1-P3 (para cualquier cuadrilátero)
        val p1 = upscaledCorners[0] // P0
        // The diagonals run P0 to P2 and P1 to P3, and the two-line intersection gives the
        // centroid. For corners (0,0), (200,0), (200,100) and (0,100) it is (100, 50).
        val p2 = upscaledCorners[2] // P2
        val p3 = upscaledCorners[1] // P1
        val p4 = upscaledCorners[3] // P3

        // Cálculo de la intersección de dos líneas
        val d = (p1.x - p2.x) * (p3.y - p4.y) - (p1.y - p2.y) * (p3.x - p4.x)

        val centroid = if (abs(d) < 1e-10) {
            // Las diagonales son paralelas o coincidentes (no debería pasar en un cuadrilátero convexo)
            // Usamos el centroide aritmético como fallback
            Point(
                upscaledCorners.sumOf { it.x } / 4.0,
                upscaledCorners.sumOf { it.y } / 4.0
            )
        } else {
            val det1 = p1.x * p2.y - p1.y * p2.x
            val det2 = p3.x * p4.y - p4.x * p3.y
            Point(
                ((p3.x - p4.x) * det1 - (p1.x - p2.x) * det2) / d,
                ((p3.y - p4.y) * det1 - (p1.y - p2.y) * det2) / d
            )
        }

        // === 1. Obtener un Bounding Box para el Muestreo ===

        // Inicializar valores
        var minX = corners[0].x
        var maxX = corners[0].x
        var minY = corners[0].y
        var maxY = corners[0].y

        // Encontrar el bounding box (caja envolvente) que contiene los 4 corners
        for (corner in corners) {
            minX = min(minX, corner.x)
            maxX = max(maxX, corner.x)
            minY = min(minY, corner.y)
            maxY = max(maxY, corner.y)
        }

        // === 2. Definir un Rectángulo Central más Pequeño (para evitar ruido en los bordes) ===

        val sizeRatio = 0.6 // el rectángulo central ocupa el 60% del bounding box
        // Example: corners spanning x 100..300 and y 50..250 give a 120 x 120 box at (140, 90).
        val innerWidth = (maxX - minX) * sizeRatio
        val innerHeight = (maxY - minY) * sizeRatio

        val innerRectX = ((minX + maxX) / 2 - innerWidth / 2).toInt()
        val innerRectY = ((minY + maxY) / 2 - innerHeight / 2).toInt()
        val innerRectWidth = innerWidth.toInt()
        val innerRectHeight = innerHeight.toInt()

        // === 3. Calcular el color promedio ===

        // Asegura que el rectángulo interior tenga un tamaño válido
        val safeInnerRectWidth = max(1, innerRectWidth)
        val safeInnerRectHeight = max(1, innerRectHeight)

        val innerRect = Rect(innerRectX, innerRectY, safeInnerRectWidth, safeInnerRectHeight)

        val meanColor = if (safeInnerRectWidth > 0 && safeInnerRectHeight > 0) {

            val frameCols = frame.cols()
            val frameRows = frame.rows()

            // Coordenadas X e Y (ajustadas a los límites del frame)
            val startX = innerRect.x.coerceIn(0, frameCols - 1)
            // The box is clipped to the frame; if nothing is left, the mean is -1.
            val startY = innerRect.y.coerceIn(0, frameRows - 1)

            // Anchos y Altos (ajustados a los límites restantes)
            val finalWidth = innerRect.width.coerceIn(0, frameCols - startX)
            val finalHeight = innerRect.height.coerceIn(0, frameRows - startY)

            if (finalWidth > 0 && finalHeight > 0) {
                val adjustedRect = Rect(startX, startY, finalWidth, finalHeight)
                val roi = Mat(frame, adjustedRect)

                // Calcular la media y liberar la ROI
                val mean = Core.mean(roi)
                roi.release()

                // Mean of the first channel only.
                mean.`val`[0] // Primer canal
            } else {
                -1.0 // Rectángulo inválido después de ajustar
            }
        } else {
            -1.0 // Rectángulo interior nulo o inválido desde el inicio
        }

        // This scales the rect to the same space as the centroid, truncating. For example, x
        // = 140 becomes 280.
        innerRect.x  = (innerRect.x / scaleFactor).toInt()
        innerRect.y  = (innerRect.y / scaleFactor).toInt()
        innerRect.width  = (innerRect.width / scaleFactor).toInt()
        innerRect.height  = (innerRect.height / scaleFactor).toInt()


        return ContourAnalysis(centroid, meanColor, innerRect)
    }


    /**
     * Smooths and animates the displayed corners towards a new detection. edges, at detection
     * scale, are scored for squareness and side ratio. The best-scoring quad is remembered in
     * edgePoints and blended with the new corners. The display then animates from the current
     * cornerPoints to the blend over animationDuration. Nothing moves while a capture is
     * animating.
     */
    fun animatePoints(items: List<List<Point>>, edges: Array<Point>) {
        animator?.cancel()

        // During a capture the call stops here, after cancelling any corner animation.
        if (animating.get()) return


        availableItems = items

        // Scores the quad: corners near right angles and a side ratio near 1.414 score higher.
        if (edges.size == 4) {
            // Angle between consecutive sides at each corner, from their dot product, in the range
            // 0..180 degrees.
            val angles = mutableListOf<Double>()
            for (index in 0 until 4) {
                val p0 = edges[index]
                val p1 = edges[(index + 1) % 4]
                val p2 = edges[(index + 2) % 4]
                val vector1 = Point(p1.x - p0.x, p1.y - p0.y)
                val vector2 = Point(p2.x - p1.x, p2.y - p1.y)
                val denom = sqrt(vector1.x * vector1.x + vector1.y * vector1.y) *
                        sqrt(vector2.x * vector2.x + vector2.y * vector2.y)
                val dot = vector1.x * vector2.x + vector1.y * vector2.y
                var cosTheta = 0.0
                if (denom != 0.0) cosTheta = dot / denom
                cosTheta = cosTheta.coerceIn(-1.0, 1.0)
                angles += Math.toDegrees(acos(cosTheta))
            }

            // Each corner scores 1 at 90 degrees and falls linearly to 0 at 17.5 degrees off, so
            // 80 degrees scores 1 - 10/17.5 = 0.43. The four scores add up to at most 4.
            val perpFactors = angles.map { it to abs(it - 90.0) }
            val perpScores = perpFactors.map { (_, delta) ->
                val x = min(delta, 35.0 / 2)
                1f - (x / (35.0 / 2)).toFloat()
            }
            val perpSum = perpScores.sum()

            val sizeFactor = if (edges.size == 4) {
                // Takes the longer of each pair of opposite sides. Their ratio scores exp(-|ratio
                // - 1.414|): 1 for a 141 x 100 page and about 0.66 for a square.
                val shorter = max(distance(edges[0], edges[1]), distance(edges[2], edges[3]))
                val longer = max(distance(edges[1], edges[2]), distance(edges[3], edges[0]))
                val (longEdge, shortEdge) = if (shorter >= longer) shorter to longer else longer to shorter
                val sizeRatios = longEdge / shortEdge
                exp(abs(sizeRatios - 1.414) * -1.0).toFloat().coerceIn(0f, 1f)
            } else {
                0f
            }

            // Score out of 5. A new quad replaces the remembered one only if it beats bestScore or
            // nothing is remembered.
            val finalScore = perpSum + sizeFactor
            val scaleX =
                1f / scaleFactor.toFloat()
            val scaleY =
                1f / scaleFactor.toFloat()
            val viewScaleX = previewSize.width.toFloat() / imageWidth
            val viewScaleY = previewSize.height.toFloat() / imageHeight
            val scaledEdges = edges
                .map { PointF((it.x * scaleX * viewScaleX).toFloat(), (it.y * scaleY * viewScaleY).toFloat()) }
                .toTypedArray()

            if (finalScore > bestScore || edgePoints.size == 0) {
                bestScore = finalScore
                edgePoints = scaledEdges.map { PointF(it.x, it.y) }.toTypedArray()
            }
        }


        val scaleX =
            1f / scaleFactor.toFloat()
        val scaleY =
            1f / scaleFactor.toFloat()
        val displayed = edges
            .map { PointF((it.x * scaleX).toFloat(), (it.y * scaleY).toFloat()) }
            .toTypedArray()

        val scaleX2 = previewSize.width.toFloat() / imageWidth
        val scaleY2 = previewSize.height.toFloat() / imageHeight
        val scaledDisplayed = displayed
            .map { PointF((it.x * scaleX2).toFloat(), (it.y * scaleY2).toFloat()) }
            .toTypedArray()


        // Blends the new corners with the best ones seen so far to smooth out jitter.
        val target = if (edgePoints.size == 0 || edgePoints.size != 4) {
            // target is 0.35 new + 0.65 remembered per coordinate: new x 100 with remembered x 200
            // gives 165. When this call has just replaced edgePoints, the two agree and target
            // equals the new corners.
            scaledDisplayed
        } else {
            Array<PointF>(4) { index ->
                PointF(
                    scaledDisplayed[index].x * blendFactor + edgePoints[index].x * (1f - blendFactor),
                    scaledDisplayed[index].y * blendFactor + edgePoints[index].y * (1f - blendFactor)
                )
            }
        }


        // The memory then moves 75% of the way to the new corners (200 and 100 give 125), and
        // bestScore decays by 5%, so later quads can take over.
        if (edgePoints.size != 0 && edgePoints.size == 4) {
            edgePoints = Array<PointF>(4) { index ->
                PointF(
                    edgePoints[index].x * (1f - maxArea) + scaledDisplayed[index].x * maxArea,
                    edgePoints[index].y * (1f - maxArea) + scaledDisplayed[index].y * maxArea
                )
            }
            bestScore *= 0.95f
        }

        // The start points are copied before cornerPoints is replaced.
        val startPoints = cornerPoints.clone()

        val animator1 = ValueAnimator.ofFloat(0f, 1f)
        animator1.duration = animationDuration
        animator1.interpolator = AccelerateDecelerateInterpolator()
        animator1.addUpdateListener(CornerAnimListener(this, startPoints, target))

        animator = animator1
        animator1.start()
        // cornerPoints holds the target from now on, while the listener keeps the start and target
        // copies. So the next call and startCapture work from the target.
        cornerPoints = target.clone()
    }

    /**
     * With the result view open, back returns to scanning, through finishCapture when isCapturing
     * is set. Otherwise the default back handling runs.
     */
    override fun onBackPressed() {
        if (resultView.visibility == View.VISIBLE && !isCapturing) {
            resetScan()
            return
        }
        if (resultView.visibility == View.VISIBLE && isCapturing) {
            finishCapture()
            return
        }
        if (resultView.visibility != View.VISIBLE) {
            super.onBackPressed()
        }
    }

    /**
     * Set-up order matters. The background thread and handler come first, OpenCV is loaded, and
     * resetCorners provides fallback corners and keyguardManager. The Gabor kernels must exist
     * before any camera frame can arrive. uiHandler is created before applyFilter and the review
     * task post to it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        backgroundThread.start()
        backgroundHandler = Handler(backgroundThread.looper)
        // A failed OpenCV load is only logged.
        if (!OpenCVLoader.initDebug()) {
            Log.e(TAG, "OpenCV initialization failed")
        }
        filterItems = listOf(
            FilterItem(FilterType.ORIGINAL, getString(R.string.original)),
            FilterItem(
                FilterType.COLOR,
                getString(R.string.normal)
            ),
            FilterItem(FilterType.BLACK_AND_WHITE, getString(R.string.bw)),
            FilterItem(FilterType.LIGHT, getString(R.string.light)),
            FilterItem(FilterType.GRAY, getString(R.string.gray))
        )
        currentDocument = DocumentInfo().apply { isPageAligned = false }
        customToast = TextStyler(this)
        initScanner()

        Firebase.analytics.setAnalyticsCollectionEnabled(true)
        Firebase.analytics.logEvent("LAUNCH", null)
        Firebase.crashlytics.setCrashlyticsCollectionEnabled(true)
        resetCorners()

        // Gabor kernels at six orientations, each normalized so its elements sum to 1.
        gabor = listOf(0.0, Math.PI / 4, -Math.PI / 4, Math.PI / 2, 3 * Math.PI / 4, Math.PI / 4).map { angle ->
            val kernel = Imgproc.getGaborKernel(
                org.opencv.core.Size(1.0, 1.0), 9.0,
                angle,
                5.0, 255.0, 4.6, CvType.CV_64F
            )
            val sum = Core.sumElems(kernel).`val`[0]
            // Multiplying by a ones matrix with scale 1/sum divides every element by the sum.
            if (sum != 0.0) Core.multiply(kernel, Mat.ones(kernel.size(), kernel.type()), kernel, 1.0 / sum)
            kernel
        }.let { ArrayList(it) }

        adUnitId = "R-M-XXXXXXXX-X"
        MobileAds.initialize(this, AdsInitListener(this, 1))
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT


        uiHandler =
            Handler(mainLooper)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The screen stays on while the scanner is open.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)


        textureView = findViewById(R.id.scan_texture)
        val relativeView = findViewById<View>(R.id.relative_background)

        relativeView.background = RoundedBackgroundDrawable(
            Color.parseColor("#000000"),
            dpToPx(6).toFloat(),
            dpToPx(0), dpToPx(8), dpToPx(0), dpToPx(0)
        )
        relativeView.visibility = View.VISIBLE

        detectedImageView = findViewById(R.id.image_view_detected)
        scanImageView = findViewById(R.id.refScanView)
        scrollView = findViewById(R.id.scan_scrollView)
        resultView = findViewById(R.id.scan_result_layout)
        bannerAdView = findViewById(R.id.banner_ad_view)
        horizontalScrollView = findViewById(R.id.horizontalScroll)
        val backButton = findViewById<ImageView>(R.id.back_icon)
        retakeButton = findViewById(R.id.retake)
        retakeButton.text = getString(R.string.reTake)

        nextButton = findViewById(R.id.next)
        panel = findViewById(R.id.flash_button_container)
        circleButton = findViewById(R.id.circle_icon)
        deleteButton = findViewById(R.id.delete_button)

        deleteButton.text = getString(R.string.delete)
        autocropButton = findViewById(R.id.crop)
        saveButton = findViewById(R.id.next_icon)
        panel.visibility = View.GONE
        scanRecycler = findViewById(R.id.result_recycler_view)


        scanAdapter = ScanAdapter(historyList)
        scanRecycler.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        scanRecycler.adapter = scanAdapter
        // The page strip starts with one entry that has no bitmaps; retakeScan and updateCounter
        // treat one entry as no pages.
        scanAdapter.addItem(null, null, FilterType.COLOR, currentDocument)
        scanAdapter.callback = PageSelectListener(this)

        filterRecycler = findViewById(R.id.bottom_recycler_view)
        filterAdapter =
            FilterAdapter(filterItems)
        filterRecycler.layoutManager = LinearLayoutManager(
            filterRecycler.context,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        filterRecycler.adapter = filterAdapter
        filterAdapter.onItemClick = FilterSelectCallback(this)
        // Posted through uiHandler, so the filter is applied after onCreate returns.
        applyFilter(FilterType.ORIGINAL)

        retakeButton.setOnClickListener(CameraClickListener(this, 4))
        deleteButton.setOnClickListener(CameraClickListener(this, 5))
        saveButton.setOnClickListener(CameraClickListener(this, 0))
        nextButton.setOnClickListener(CameraClickListener(this, 1))
        autocropButton.setOnClickListener(CameraClickListener(this, 2))
        circleButton.setOnClickListener(CameraClickListener(this, 3))
        scaleGestureDetector = ScaleGestureDetector(this, PinchZoomListener(this))
        scanImageView.setOnTouchListener(CameraTouchListener(0, this))




        // The permission check runs only on a fresh start. With permission the camera opens; when
        // the system suggests an explanation, the rationale toast is shown; otherwise the
        // permission is requested once.
        if (savedInstanceState == null) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                openCamera()
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.CAMERA
                )
            ) {
                showPermissionRationale()
            } else if (!permissionRequested) {
                permissionRequested = true
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CAMERA),
                    cameraPermissionRequestCode
                )
            }
        }


        val reviewManager = r1.e_2(this)
        // The review prompt is scheduled 4 seconds after start.
        uiHandler.postDelayed(ReviewRequestTask(this, 3, reviewManager), 4000L)

    }


    /**
     * Releases the camera objects, the analysis reader, the two-thread pool, the background
     * looper, pending UI messages, frameMat and the banner.
     */
    override fun onDestroy() {
        super.onDestroy()
        animator?.cancel()
        cameraDevice?.close()
        cameraDevice = null
        captureSession?.close()
        captureSession = null
        imageReader?.close()
        imageReader = null
        executorService.shutdown()

        // quitSafely lets messages already due run and discards later ones.
        backgroundHandler.looper.quitSafely()
        uiHandler.removeCallbacksAndMessages(null)
        frameMat?.release()
        bannerAdView?.destroy()
    }

    /**
     * For the camera request, a grant opens the camera, a denial that still allows an explanation
     * shows the rationale, and otherwise a dialog is offered. For the storage request, a grant
     * saves previewBitmap under the selected page's filter name. permissionRequested is cleared
     * first, so onResume may ask again.
     */
    override fun onRequestPermissionsResult(reqCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(reqCode, permissions, grantResults)
        this.permissionRequested = false
        if (reqCode == this.cameraPermissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.openCamera()
            } else if (PermissionCompat.shouldShowRationale(this)) {
                this.showPermissionRationale()
            } else {
                val dialogBuilder = AlertDialog.Builder(this)
                dialogBuilder.setTitle(this.getString(R.string.permission_denied))
                dialogBuilder.setMessage(this.getString(R.string.camera_permission_required))
                dialogBuilder.setPositiveButton(this.getString(R.string.open), PermissionClickListener(this, 2))
                dialogBuilder.setNegativeButton(this.getString(R.string.cancel), PermissionClickListener(this, 3))
                dialogBuilder.create().show()
            }
        } else if (reqCode == this.storagePermissionRequestCode &&
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            // Needs a preview bitmap and a valid selected index. Any failure skips the save and
            // says so.
            try {
                val bitmap = this.previewBitmap!!
                this.saveBitmap(historyList[scanAdapter.selectedIndex].filter.toString(), bitmap)
            } catch (_: Exception) {
                customToast.showToast(getString(R.string.page_save_failed), false, 3000, true)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (PermissionCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            this.openCamera()
        } else if (PermissionCompat.shouldShowRationale(this)) {
            this.showPermissionRationale()
        } else if (!this.permissionRequested) {
            this.permissionRequested = true
            PermissionCompat.requestPermissions(this, arrayOf("android.permission.CAMERA"), this.cameraPermissionRequestCode)
        }
        if (this.textureView.isAvailable) {
            this.startCamera()
        } else {
            this.textureView.setSurfaceTextureListener(PreviewSurfaceListener(this, 0))
        }
    }

    fun setZoomRatio(zoom: Float) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val builder = this.captureRequestBuilder
                if (builder != null) {
                    builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom)
                }
                val captureSession = this.captureSession
                if (captureSession != null) {
                    captureSession.setRepeatingRequest(
                        this.captureRequestBuilder!!.build(),
                        null,
                        this.backgroundHandler
                    )
                }
            }
        } catch (_: Exception) {
        }
    }

    fun startCapture() {
        animating.set(true)
        missedFrameCount = 10000000
        if (animator != null) {
            animator!!.cancel()
        }
        val captureCorners = cornerPoints.map { p ->
            Point(p.x * scaleFactor, p.y * scaleFactor)
        }.toTypedArray()
        executor.execute(
            MultiTaskRunnable(
                this@CameraActivity,
                captureCorners,
                ListUtils.toArrayList(contours),
                0
            )
        )
        uiHandler.post(CameraActionTask(this@CameraActivity, 3))
    }

    // Pads the frame for detection, then keeps only the detected document region
    // (slightly shrunk towards the centre) over a grey background with a soft glow on its edge.
    fun applyScanMask(bitmap: Mat): Mat {
        val targetWidth = previewSize.width * scaleFactor
        val cols = bitmap.cols()
        val rows = bitmap.rows()
        val width = cols.toDouble()
        val height = rows.toDouble()
        // Sizes the frame so that, after 1% padding on each side, it is about targetWidth wide.
        // With targetWidth 960 (1920 at scaleFactor 0.5) and a 1000-pixel-wide frame, scale is
        // about 0.941, scaledWidth 941, padding 9 and paddedWidth 959.
        val scale = targetWidth / ((2 * 0.01 + 1) * width)
        val scaledWidth = (width * scale).toInt()
        val resizedMat = Mat()
        val scaledHeight = (height * scale).toInt()
        Imgproc.resize(bitmap, resizedMat, org.opencv.core.Size(), scale, scale, Imgproc.INTER_AREA)
        val padding = (scaledWidth * 0.01).toInt()
        val paddedWidth = padding * 2 + scaledWidth
        // The padded canvas keeps the source aspect ratio, so vertical padding follows from the
        // width. A 1000x750 frame padded to 959 wide gives paddedHeight 719 and topY 7.
        val paddedHeight = (paddedWidth.toDouble() / (width / height)).toInt()
        val inputMat = Mat(paddedHeight, paddedWidth, bitmap.type(), Scalar(50.0, 50.0, 50.0))
        Imgproc.rectangle(
            inputMat,
            Point(0.0, 0.0),
            Point(paddedWidth.toDouble(), paddedHeight.toDouble()),
            Scalar(50.0, 50.0, 50.0),
            -1
        )
        val topY = (paddedHeight - scaledHeight) / 2
        val roi = inputMat.submat(topY, topY + scaledHeight, padding, scaledWidth + padding)
        resizedMat.copyTo(roi)
        roi.release()

        val detection: DetectionResult = detectDocumentContour(inputMat)
        val image = detection.image
        val contour = detection.contour
        val outputMat = Mat(rows, cols, bitmap.type(), Scalar(255.0, 255.0, 255.0))
        val workingBitmap = Bitmap.createBitmap(cols, rows, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(workingBitmap)
        canvas.drawColor(Color.argb(255, 200, 200, 200))
        val paint = Paint().apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            isAntiAlias = true
            alpha = 255
        }
        if (contour != null && contour.rows() > 0) {
            val adjustedContourMat = MatOfPoint()
            val inverseScale = 1.0 / scale
            val centerX = cols / 2.0f
            val centerY = rows / 2.0f
            val adjustedPoints = contour.toArray().map { point ->
                val pointX = (point.x * inverseScale).toFloat()
                val pointY = (point.y * inverseScale).toFloat()
                PointF(
                    ((pointX - (padding * inverseScale).toFloat() - centerX) * 0.99 + centerX).toFloat(),
                    ((pointY - (topY * inverseScale).toFloat() - centerY) * 0.99 + centerY).toFloat()
                )
            }.toTypedArray()
            adjustedContourMat.fromArray(*adjustedPoints.map { Point(it.x.toDouble(), it.y.toDouble()) }.toTypedArray())
            val path = Path()
            if (adjustedPoints.isNotEmpty()) {
                path.moveTo(adjustedPoints[0].x, adjustedPoints[0].y)
                for (i in 0 until adjustedPoints.size - 1) {
                    val start = adjustedPoints[i]
                    val end = adjustedPoints[(i + 1) % adjustedPoints.size]
                    path.quadTo(start.x, start.y, (start.x + end.x) / 2f, (start.y + end.y) / 2f)
                }
                val last = adjustedPoints[adjustedPoints.size - 1]
                path.quadTo(last.x, last.y, (last.x + adjustedPoints[0].x) / 2f, (last.y + adjustedPoints[0].y) / 2f)
                path.close()
            }
            path.computeBounds(RectF(), true)
            val maskBitmap = Bitmap.createBitmap(cols, rows, Bitmap.Config.ARGB_8888)
            val maskCanvas = Canvas(maskBitmap)
            maskCanvas.drawColor(Color.TRANSPARENT)
            val maskPathPaint = Paint().apply {
                color = Color.WHITE
                style = Paint.Style.FILL
                isAntiAlias = true
            }
            maskCanvas.drawPath(path, maskPathPaint)
            val effectBitmap = Bitmap.createBitmap(cols, rows, Bitmap.Config.ARGB_8888)
            val effectCanvas = Canvas(effectBitmap)
            effectCanvas.drawColor(Color.TRANSPARENT)
            val glowInnerPaint = Paint().apply {
                color = Color.argb(255, 200, 200, 200)
                style = Paint.Style.STROKE
                strokeWidth = 15f
                maskFilter = BlurMaskFilter(15f, BlurMaskFilter.Blur.NORMAL)
                isAntiAlias = true
                alpha = 255
            }
            effectCanvas.drawPath(path, glowInnerPaint)
            val glowOuterPaint = Paint().apply {
                color = Color.argb(255, 200, 200, 200)
                style = Paint.Style.STROKE
                strokeWidth = 20f
                maskFilter = BlurMaskFilter(90f, BlurMaskFilter.Blur.NORMAL)
                isAntiAlias = true
                alpha = 255
            }
            effectCanvas.drawPath(path, glowOuterPaint)
            val savedCount = canvas.save()
            canvas.clipPath(path)
            val originalBitmap = Bitmap.createBitmap(cols, rows, Bitmap.Config.ARGB_8888)
            Utils.matToBitmap(bitmap, originalBitmap)
            canvas.drawBitmap(originalBitmap, 0f, 0f, paint)
            canvas.restoreToCount(savedCount)
            val effectPaint = Paint().apply {
                isAntiAlias = true
                xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            }
            canvas.drawBitmap(effectBitmap, 0f, 0f, effectPaint)
            Utils.bitmapToMat(workingBitmap, outputMat)
            if (outputMat.type() != bitmap.type()) Imgproc.cvtColor(outputMat, outputMat, Imgproc.COLOR_RGBA2RGB)
            if (bitmap.cols() != outputMat.cols() || bitmap.rows() != outputMat.rows() || bitmap.type() != outputMat.type()) {
                bitmap.copyTo(outputMat)
            }
            originalBitmap.recycle()
            maskBitmap.recycle()
            effectBitmap.recycle()
            adjustedContourMat.release()
        } else {
            bitmap.copyTo(outputMat)
        }
        resizedMat.release()
        image.release()
        contour?.release()
        workingBitmap.recycle()
        return outputMat
    }

    // Sets up what the camera and the frame loop need before the first frame arrives
    fun initScanner() {
        cameraManager = getSystemService(CAMERA_SERVICE) as CameraManager
        // processFrame takes frameCounter % exposureLimit, so it must not be 0 when frames start.
        // 2 is the value CameraActionTask 0 sets again after each new session.
        exposureLimit = 2
        // Back with no result on screen reaches the dispatcher (super.onBackPressed), which
        // shows the exit dialog.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = showExitDialog()
        })
    }

    // Keeps the corners inside the scaled frame that detection works in
    fun fitPointsToScreen(points: Array<Point>): Array<Point> {
        val maxX = imageWidth * scaleFactor
        val maxY = imageHeight * scaleFactor
        return points.map { Point(it.x.coerceIn(0.0, maxX), it.y.coerceIn(0.0, maxY)) }.toTypedArray()
    }

    /**
     * Black-and-white page: the lighting is flattened by dividing by a wide blur, then a local
     * threshold is mixed back with the flattened grey so strokes stay smooth. mat must be 3-channel
     * RGB and stays so. center skips the border vignette, as in enhanceDocument.
     */
    fun enhanceBlackAndWhite(mat: Mat, center: Boolean) {
        if (center) applyVignette(mat, 1, 1) else applyVignette(mat, 95, 25)
        val gray = Mat()
        Imgproc.cvtColor(mat, gray, Imgproc.COLOR_RGB2GRAY)
        val background = Mat()
        Imgproc.GaussianBlur(gray, background, Size(51.0, 51.0), 0.0)
        // gray / blur * 255: paper comes out near 255 whatever the shading. A zero divisor gives 0.
        Core.divide(gray, background, gray, 255.0)
        val binary = Mat()
        Imgproc.adaptiveThreshold(gray, binary, 255.0, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 25, 10.0)
        Core.addWeighted(gray, 0.3, binary, 0.7, 0.0, gray)
        Imgproc.cvtColor(gray, mat, Imgproc.COLOR_GRAY2RGB)
        gray.release()
        background.release()
        binary.release()
    }

    // Records the filter shown and moves the filter bar's selection to it
    fun setColorMode(type: FilterType) {
        appliedFilterName = type.name
        applyFilter(type)
    }

    /**
     * Restarts detection from a clean state: the miss counter, the best-quad memory that
     * animatePoints blends with, and the auto-capture timer.
     */
    fun setDetectionMode(mode: Int) {
        missedFrameCount = mode
        edgePoints = emptyArray()
        bestScore = 0f
        lastTimestamp = null
    }

    // Stops the shutter pulse; CameraActionTask 2 resets the button on the UI thread
    fun stopAnimation() {
        uiHandler.post(CameraActionTask(this, 2))
    }

    // Dims and brightens the shutter (ScanAnimListener 0) while the camera waits for a page
    fun startScanAnimation() {
        scanAnimator?.cancel()
        scanAnimator = ValueAnimator.ofFloat(1f, 0.5f).apply {
            duration = 800L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            addUpdateListener(ScanAnimListener(this@CameraActivity, 0))
            start()
        }
    }

    // After the auto-crop toggle: the shutter shows at rest, with the hint for the current mode
    fun updateCaptureButton() {
        circleButton.visibility = View.VISIBLE
        showCaptureHint()
    }

    // Leaves the review of a page and goes back to the camera
    fun finishCapture() {
        isCapturing = false
        resetScan()
    }

    // Shows a page in the result view; isPage shows Delete instead of Retake (ResultDisplayTask)
    fun showBitmap(bitmap: Bitmap?, isPage: Boolean) {
        ResultDisplayTask(isPage, bitmap, this).run()
    }

    // After a page is deleted: with only the trailing slot left, the result view closes
    fun updateCounter() {
        historySize = historyList.size
        if (historyList.size <= 1) {
            resetScan()
        }
    }

    // Tells why the camera is needed; while the system advises this, the app does not ask again
    fun showPermissionRationale() {
        customToast.showToast(getString(R.string.camera_permission_required), false, 5000L, false)
    }

    companion object {

        @JvmField
        val DEFAULT_INDEX = 0

        // Returns the corners as top-left first, then the other three in a consistent winding order
        @JvmStatic
        fun orderCorners(activity: CameraActivity, points: Array<Point>): Array<Point> {
            with(activity) {
                if (points.size != 4) throw IllegalArgumentException("Метод ожидает массив из 4 точек")

                val topLeft = points.minByOrNull { it.x + it.y } ?: points[0]

                val remainingPoints = points.filterNot { it == topLeft }.toTypedArray()

                if (remainingPoints.size < 3) return fallbackCorners

                // Example: square (0,0),(10,0),(10,10),(0,10) has topLeft (0,0). The rest sorted
                // by y then x are (10,0),(0,10),(10,10).
                val sorted = remainingPoints.sortedWith(compareBy<Point>({ it.y }, { it.x })).toTypedArray()
                var topRight = sorted[0]
                var bottomLeft = sorted[1]
                var bottomRight: Point

                // The branches decide which remaining point is top-right, bottom-right and
                // bottom-left from their relative x and y. In the square example the first branch
                // runs and gives (10,0),(10,10),(0,10).
                if (topRight.y < bottomLeft.y) {
                    bottomRight = sorted[2]
                    // bottomRight must be the corner across from topLeft, with the other two on
                    // either side of the diagonal between them. A wide sheet turned clockwise has
                    // its bottom-left corner highest, so x alone would give a crossing outline.
                    val side = { p: Point -> (bottomRight.x - topLeft.x) * (p.y - topLeft.y) - (bottomRight.y - topLeft.y) * (p.x - topLeft.x) }
                    if (side(topRight) * side(bottomLeft) > 0) {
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
            origSrc.convertTo(floatSrc, CvType.CV_32F)
            val squaredSrc = Mat()
            multiply(floatSrc, floatSrc, squaredSrc)

            normalize(squaredSrc, squaredSrc, 0.0, 255.0, NORM_MINMAX)
            squaredSrc.convertTo(origSrc, CvType.CV_8UC3)

            floatSrc.release()
            squaredSrc.release()
        }

        // Flattens lighting on the value channel, whitens bright unsaturated areas and outputs a grayscale RGB image
        @JvmStatic
        fun enhanceScan(origSrc: Mat) {

            val src = Mat()
            origSrc.copyTo(src)

            normalizeImage(origSrc)
            applyGamma(origSrc, 1.2)

            val hsvSrc = Mat()
            cvtColor(origSrc, hsvSrc, Imgproc.COLOR_RGB2HSV)
            val hsvChannels: MutableList<Mat> = ArrayList()
            split(hsvSrc, hsvChannels)
            val vChannel = hsvChannels[2]
            val firstMask = Mat()
            Imgproc.threshold(vChannel, firstMask, 0.0, 255.0, Imgproc.THRESH_BINARY_INV)

            val gaussianMask = Mat()
            Imgproc.threshold(vChannel, gaussianMask, 80.0, 255.0, Imgproc.THRESH_BINARY)
            val sChannel = hsvChannels[1]
            val secondMask = Mat()
            Imgproc.threshold(sChannel, secondMask, 100.0, 255.0, Imgproc.THRESH_BINARY_INV)
            val mask = Mat()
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

            val oldV: Mat = vChannel.clone()
            val blurredV = Mat()
            Imgproc.GaussianBlur(
                vChannel, blurredV, org.opencv.core.Size(51.0, 51.0), 5.0
            )
            val intensity = Mat()
            divide(vChannel, blurredV, intensity, 255.0)
            normalize(intensity, intensity, 0.0, 255.0, NORM_MINMAX)
            blurredV.release()
            Core.copyTo(oldV, intensity, gaussianMask)
            oldV.release()

            firstMask.release()
            gaussianMask.release()
            whiteMask.release()
            whiteMaskF.release()
            vChannelF.release()

            hsvChannels[2].release()
            hsvChannels[2] = intensity

            merge(hsvChannels, hsvSrc)
            val result = Mat()
            cvtColor(hsvSrc, result, Imgproc.COLOR_HSV2RGB)
            hsvSrc.release()
            hsvChannels.forEach { ch -> ch.release() }

            val white = Mat(result.size(), result.type(), Scalar(255.0, 255.0, 255.0))
            Core.copyTo(white, result, mask)
            white.release()
            mask.release()

            applyGamma(result, 0.85)
            applyGamma(src, 0.85)
            val smoothed = Mat()
            addWeighted(src, 0.9, result, 0.1, 0.0, smoothed)
            normalize(smoothed, smoothed, 0.0, 255.0, NORM_MINMAX)
            result.release()
            src.release()

            val gray = Mat()
            cvtColor(smoothed, gray, Imgproc.COLOR_RGB2GRAY)
            cvtColor(gray, origSrc, Imgproc.COLOR_GRAY2RGB)
            normalize(origSrc, origSrc, 0.0, 255.0, NORM_MINMAX)

            smoothed.release()
            gray.release()

            normalizeImage(origSrc)
            applyGamma(origSrc, 1.75)
        }

        fun maskLargestContour(mat: Mat): Mat {
            // --- Step 1: Find the largest contour ---
            val contours = mutableListOf<MatOfPoint>()
            val hierarchy = Mat()
            Imgproc.findContours(mat.clone(), contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
            if (contours.isEmpty()) return mat.clone()
            val largestContour = contours.maxByOrNull { Imgproc.contourArea(it) } ?: return mat.clone()

            // --- Step 2: Erode the mask ---
            val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(5.0, 5.0))
            val brightCornersMask = Mat()
            Imgproc.erode(mat, brightCornersMask, kernel, Point(-1.0, -1.0), 3)

            // --- Step 3: Find largest contour in the eroded mask ---
            val brightContours = mutableListOf<MatOfPoint>()
            Imgproc.findContours(brightCornersMask, brightContours, Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
            if (brightContours.isEmpty()) return mat.clone()
            val brightContour = brightContours.maxByOrNull { Imgproc.contourArea(it) } ?: return mat.clone()

            // --- Step 4: Geometric estimation for masking regions ---
            val brightPoints = brightContour.toArray()
            val contour2f = MatOfPoint2f(*brightPoints)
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

                val offset = Point(perpDir.x * offsetScale, perpDir.y * offsetScale)

                // Determine if rectangle center is inside or outside relative to the quad side
                val rectCenter = rotatedRect.center
                val midpoint = Point((a.x + b.x) / 2, (a.y + b.y) / 2)
                val centerToMid = Point(rectCenter.x - midpoint.x, rectCenter.y - midpoint.y)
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
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }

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
            val invGamma = 1.0 / gamma
            val lut = Mat(256, 1, CvType.CV_8UC1)

            for (i in 0..255) {
                val value = ((i / 255.0).pow(invGamma) * 255.0)
                lut.put(i, 0, value)
            }

            Core.LUT(image, lut, image)
            lut.release()
        }

        fun enhanceContrast(srcBgr: Mat) {
            val equalizedBgr = Mat()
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

            val safeMaxVignette = min(maxVignette, min(width, height) / 2)
            val safeMaxTransparentEdge = min(maxTransparentEdge, min(width, height) / 2)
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
                Core.subtract(Mat.ones(alphaFloat.size(), CvType.CV_32F), alphaFloat, invAlpha)
                Core.multiply(satFloat, invAlpha, satFloat)
                satFloat.convertTo(satChannel, CvType.CV_8U)

                val valChannel = valueChannel
                val ones = Mat(valChannel.size(), CvType.CV_32F, Scalar(250.0))
                val diff = Mat()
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
            Core.divide(grayChannel, blurred, normalizedValue, 255.0)
            Core.normalize(normalizedValue, normalizedValue, 0.0, 255.0, Core.NORM_MINMAX)
            blurred.release()
            grayChannel.release()
            hsvChannels[2] = normalizedValue

            val processedRgb = Mat()
            Core.merge(hsvChannels, hsv)
            Imgproc.cvtColor(hsv, processedRgb, Imgproc.COLOR_HSV2RGB)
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
            val safeHeight: Int = if (startY + height > mostHeightVideoImageInPixels) mostHeightVideoImageInPixels - startY else height
            val roi = Rect(startX, startY, safeWidth, safeHeight)
            if (roi.width > 0 && roi.height > 0) {
                val roiValue = extractMat_Simple_SingleImage.submat(roi)
                val midRow = roiValue.row(roiValue.rows() / 2)
                var count = 0
                for (i in 0 until midRow.cols()) {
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


        // Lines are given as (vx, vy, x0, y0), as produced by fitLine
        fun lineIntersection(
            line1: Mat, line2: Mat
        ): Point? {

            val vx1 = line1.get(0, 0)[0]
            val vy1 = line1.get(1, 0)[0]
            val x1 = line1.get(2, 0)[0]
            val y1 = line1.get(3, 0)[0]

            val vx2 = line2.get(0, 0)[0]
            val vy2 = line2.get(1, 0)[0]
            val x2 = line2.get(2, 0)[0]
            val y2 = line2.get(3, 0)[0]

            val det = vx1 * vy2 - vy1 * vx2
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

            val safeW = min(roiWidth, imageWidth - startX)
            val safeH = min(roiHeight, imageHeight - startY)

            val roiRect = Rect(startX, startY, safeW, safeH)

            if (roiRect.width <= 0 || roiRect.height <= 0)
                return false

            val roiMat = frame.submat(roiRect)

            val midRow = roiMat.row(roiMat.rows() / 2)

            var streak = 0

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
                Core.multiply(sF, sDark, sF)
                sF.convertTo(saturationChannel, CvType.CV_8U)

                // Brighten the periphery towards white
                val bSky = Mat(
                    temp.size(),
                    CvType.CV_32F,
                    Scalar(255.0)
                )
                val bDark = Mat()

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
            Core.merge(frameDiffs, workFrame)
            Imgproc.cvtColor(
                workFrame,
                safeResultRgb,
                Imgproc.COLOR_HSV2RGB
            )

            safeResultRgb.copyTo(inputFrame)

            safeResultRgb.release()
            workFrame.release()
            for (m in frameDiffs) m.release()
            ocrMask.release()
            peripheryMask.release()
            temp.release()
        }

        const val CAMERA_PERMISSION_REQUEST = 100

        // Edge-preserving smoothing: flattens paper grain and sensor noise, keeps text edges
        fun denoise(mat: Mat) {
            val smoothed = Mat()
            Imgproc.bilateralFilter(mat, smoothed, 5, 40.0, 40.0)
            smoothed.copyTo(mat)
            smoothed.release()
        }


        // Unsharp mask, 1.5 times the image minus 0.5 times its blur: 100 over a blur of 80 gives 110
        fun sharpenImage(mat: Mat) {
            val blurred = Mat()
            Imgproc.GaussianBlur(mat, blurred, Size(0.0, 0.0), 3.0)
            Core.addWeighted(mat, 1.5, blurred, -0.5, 0.0, mat)
            blurred.release()
        }



        // Levels: values up to 15 become black, from 240 white, and the range between is stretched
        fun adjustLevels(mat: Mat) {
            val alpha = 255.0 / (240.0 - 15.0)
            mat.convertTo(mat, -1, alpha, -15.0 * alpha)
        }

        // Spreads values around mid-grey by 1.5 (128 stays 128, 160 becomes 176), saturating
        fun adjustContrast(mat: Mat) {
            mat.convertTo(mat, -1, 1.5, -64.0)
        }
    }
}
