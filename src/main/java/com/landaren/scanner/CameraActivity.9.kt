package com.landaren.scanner

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.scanner.AdsInitListener
import app.scanner.CameraClickListener
import app.scanner.CameraTouchListener
import app.scanner.CornerAnimListener
import app.scanner.DocumentInfo
import app.scanner.FilterAdapter
import app.scanner.FilterItem
import app.scanner.FilterSelectCallback
import app.scanner.FilterType
import app.scanner.PageSelectListener
import app.scanner.PinchZoomListener
import app.scanner.QuadMetrics
import app.scanner.RoundedBackgroundDrawable
import app.scanner.ScanAdapter
import app.scanner.TextStyler
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.MobileAds
import f.k_2
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import org.opencv.android.OpenCVLoader
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.imgproc.Imgproc

class CameraActivity : k_2() {

    lateinit var textureView: TextureView
    lateinit var circleButton: ImageView
    lateinit var deleteButton: Button
    lateinit var retakeButton: Button
    lateinit var saveButton: ImageView
    lateinit var scanRecycler: RecyclerView
    lateinit var filterRecycler: RecyclerView
    lateinit var autocropButton: ImageView
    lateinit var nextButton: Button
    lateinit var panel: View
    lateinit var scanAdapter: ScanAdapter
    lateinit var filterAdapter: FilterAdapter
    lateinit var filterItems: List<FilterItem>
    val cameraPermissionRequestCode = 100
    lateinit var scaleDetector: ScaleGestureDetector
    val animationDuration = 120L
    var exposureTime = 0L
    var exposureLimit = 0
    var lastTimestamp: Long? = null

    lateinit var scanImageView: ImageView
    var imageWidth: Int = 0
    var imageHeight: Int = 0
    val scaleFactor = 1.0
    var detectedImageView: ImageView? = null
    lateinit var resultView: LinearLayout
    var scrollView: ScrollView? = null
    var horizontalScrollView: HorizontalScrollView? = null

    lateinit var backgroundThread: HandlerThread
    lateinit var uiHandler: Handler
    var cameraDevice: CameraDevice? = null
    var captureSession: CameraCaptureSession? = null
    var imageReader: ImageReader? = null
    lateinit var animating: AtomicBoolean
    lateinit var cornerPoints: Array<PointF>
    lateinit var edgePoints: Array<PointF>
    var bestScore = 0f
    val blendFactor: Float = 0.35f
    val maxArea = 0.75f
    var cameraCallback: QuadMetrics? = null
    var animator: ValueAnimator? = null
    lateinit var previewSize: Size
    var cameraZoom: Float = 0f
    var isCapturing: Boolean = false
    var lastCornerPoints: Array<Point>? = null
    lateinit var currentDoc: DocumentInfo
    var availableItems: List<Any>? = null
    lateinit var activityHelper: TextStyler
    val logTag = ""
    var frameMat: Mat? = null
    var animatorSet: AnimatorSet? = null
    lateinit var executor2: ExecutorService
    lateinit var backgroundHandler: Handler
    val maxAngle = Math.PI / 4.0
    var detectedPoints: ArrayList<Mat>? = null
    var adBannerView: BannerAdView? = null
    var appKey: String = ""
    var permissionRequested: Boolean = false
    lateinit var lock: Any
    var cameraId: String? = null
    lateinit var historyListItems: ArrayList<Bitmap>


    fun animatePoints(items: List<Any>, edges: Array<Point>) {
        animator?.cancel()

        // Skips the call entirely while the flag is set. The previous animator has already been
        // cancelled, so the corners stay where that animation stopped.
        if (animating.get()) return


        availableItems = items

        // Scores the quad: corners near right angles and a side ratio near 1.414 score higher.
        if (edges.size == 4) {
            val angles = mutableListOf<Double>()
            for (index in 0 until 4) {
                val p0 = edges[index]
                val p1 = edges[(index + 1) % 4]
                val p2 = edges[(index + 2) % 4]
                val vector1 = Point(p1.x - p0.x, p1.y - p0.y)
                val vector2 = Point(p2.x - p1.x, p2.y - p1.y)
                // A zero-length side makes denom 0, which leaves cosTheta at 0 and reads as 90
                // degrees.
                val denom = sqrt(vector1.x * vector1.x + vector1.y * vector1.y) *
                        sqrt(vector2.x * vector2.x + vector2.y * vector2.y)
                val dot = vector1.x * vector2.x + vector1.y * vector2.y
                var cosTheta = 0.0
                if (denom != 0.0) cosTheta = dot / denom
                // Rounding can push the ratio slightly past ±1, where acos returns NaN.
                cosTheta = cosTheta.coerceIn(-1.0, 1.0)
                angles += Math.toDegrees(acos(cosTheta))
            }

            val perpFactors = angles.map { it to abs(it - 90.0) }
            // Each corner scores 1 at exactly 90 degrees and falls linearly to 0 at 17.5 degrees
            // off. For example, a 100-degree corner scores 1 - 10/17.5 ≈ 0.43, so perpSum lies in
            // 0..4.
            val perpScores = perpFactors.map { (_, delta) ->
                val x = min(delta, 35.0 / 2)
                1f - (x / (35.0 / 2)).toFloat()
            }
            val perpSum = perpScores.sum()

            val sizeFactor = if (edges.size == 4) {
                // Takes the longer of each pair of opposite sides, then orders the two so the
                // ratio is always at least 1.
                val shorter = max(distance(edges[0], edges[1]), distance(edges[2], edges[3]))
                val longer = max(distance(edges[1], edges[2]), distance(edges[3], edges[0]))
                val (longEdge, shortEdge) = if (shorter >= longer) shorter to longer else longer to shorter
                val sizeRatios = longEdge / shortEdge
                // For example, sides of 300 and 212 give a ratio of about 1.415 and a factor near
                // 1. A square gives exp(-0.414) ≈ 0.66.
                exp(abs(sizeRatios - 1.414) * -1.0).toFloat().coerceIn(0f, 1f)
            } else {
                0f
            }

            val finalScore = perpSum + sizeFactor
            val scaleX =
                1f / scaleFactor.toFloat()
            val scaleY =
                1f / scaleFactor.toFloat()
            // Maps image pixels to preview pixels. For example, a 1080-wide preview over a
            // 720-wide image scales x by 1.5. imageWidth and imageHeight must be nonzero by now.
            val viewScaleX = previewSize.width.toFloat() / imageWidth
            val viewScaleY = previewSize.height.toFloat() / imageHeight
            val scaledEdges = edges
                .map { PointF((it.x * scaleX * viewScaleX).toFloat(), (it.y * scaleY * viewScaleY).toFloat()) }
                .toTypedArray()

            // An empty edgePoints accepts the first quad regardless of score.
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
            scaledDisplayed
        } else {
            Array<PointF>(4) { index ->
                PointF(
                    scaledDisplayed[index].x * blendFactor + edgePoints[index].x * (1f - blendFactor),
                    scaledDisplayed[index].y * blendFactor + edgePoints[index].y * (1f - blendFactor)
                )
            }
        }


        // Moves the stored quad 75% of the way toward the current detection.
        if (edgePoints.size != 0 && edgePoints.size == 4) {
            edgePoints = Array<PointF>(4) { index ->
                PointF(
                    edgePoints[index].x * (1f - maxArea) + scaledDisplayed[index].x * maxArea,
                    edgePoints[index].y * (1f - maxArea) + scaledDisplayed[index].y * maxArea
                )
            }
            // Decays the stored score by 5% per call, so after about 14 calls it is near half.
            // This lets a later, lower-scoring quad replace a stale one.
            bestScore *= 0.95f
        }

        // Copied before cornerPoints is reassigned, because the listener interpolates from these
        // start points to target.
        val startPoints = cornerPoints.clone()

        val animator1 = ValueAnimator.ofFloat(0f, 1f)
        animator1.duration = animationDuration
        animator1.interpolator = AccelerateDecelerateInterpolator()
        animator1.addUpdateListener(CornerAnimListener(this, startPoints, target))

        animator = animator1
        animator1.start()
        // Assigned straight after start, so the next call begins from the target even if this
        // animation is cancelled midway.
        cornerPoints = target.clone()
    }

    override fun onBackPressed() {
        // While the result view is shown, back either closes it or finishes the capture, depending
        // on isCapturing. The activity itself is left only when that view is not visible.
        if (resultView.visibility == View.VISIBLE && !isCapturing) {
            closeResult()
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        // The thread must be started before its looper is read on the next line. Until then, the
        // looper is null.
        backgroundThread.start()
        backgroundHandler = Handler(backgroundThread.looper)
        // A failed load is only logged and onCreate carries on. The Imgproc and Core calls below
        // depend on the native library.
        if (!OpenCVLoader.initDebug()) {
            Log.e(logTag, "OpenCV initialization failed")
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
        currentDoc = DocumentInfo().apply { code = false }
        activityHelper = TextStyler(this)
        initScanner()

        Firebase.analytics.setAnalyticsCollectionEnabled(true)
        Firebase.analytics.logEvent("LAUNCH", null)
        Firebase.crashlytics.setCrashlyticsCollectionEnabled(true)
        resetCorners()

        // Gabor kernels at six orientations, each normalized so its elements sum to 1.
        detectedPoints = listOf(0.0, Math.PI / 4, -Math.PI / 4, Math.PI / 2, 3 * Math.PI / 4, Math.PI / 4).map { angle ->
            val kernel = Imgproc.getGaborKernel(
                org.opencv.core.Size(1.0, 1.0), 9.0,
                angle,
                5.0, 255.0, 4.6, CvType.CV_64F
            )
            // A kernel whose elements sum to 0 is left unscaled, which avoids dividing by zero.
            val sum = Core.sumElems(kernel).`val`[0]
            // Multiplying element-wise by ones with scale 1/sum divides every element by the sum.
            if (sum != 0.0) Core.multiply(kernel, Mat.ones(kernel.size(), kernel.type()), kernel, 1.0 / sum)
            kernel
        }.let { ArrayList(it) }

        appKey = "R-M-XXXXXXXX-X"
        MobileAds.initialize(this, AdsInitListener(this, 1))
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT


        uiHandler =
            Handler(mainLooper)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Keeps the display awake only while this window is showing.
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


        scanAdapter = ScanAdapter(historyListItems)
        scanRecycler.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        scanRecycler.adapter = scanAdapter
        scanAdapter.addItem(null, null, FilterType.COLOR, currentDoc)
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
        filterAdapter.itemClickListener = FilterSelectCallback(this)
        applyFilter(FilterType.ORIGINAL)

        retakeButton.setOnClickListener(CameraClickListener(this, 4))
        deleteButton.setOnClickListener(CameraClickListener(this, 5))
        saveButton.setOnClickListener(CameraClickListener(this, 0))
        nextButton.setOnClickListener(CameraClickListener(this, 1))
        autocropButton.setOnClickListener(CameraClickListener(this, 2))
        circleButton.setOnClickListener(CameraClickListener(this, 3))
        scaleDetector = ScaleGestureDetector(this, PinchZoomListener(this))
        scanImageView.setOnTouchListener(CameraTouchListener(0, this))




        // Permission handling runs only on a fresh start, not when the activity is recreated from
        // saved state.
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


        val adListener = r1.e_2(this)
        // Runs on the main thread after 4 s. It is dropped if onDestroy clears uiHandler first.
        uiHandler.postDelayed(B.l_2(this, 3, adListener), 4000L)

    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancelled first so the update listener stops writing corner positions into views that
        // are being torn down.
        animator?.cancel()
        cameraDevice?.close()
        cameraDevice = null
        captureSession?.close()
        captureSession = null
        imageReader?.close()
        imageReader = null
        // Already submitted tasks may still finish, but new submissions are rejected.
        executor2.shutdown()

        // Messages already due are delivered before the looper stops, and later ones are
        // discarded.
        backgroundHandler.looper.quitSafely()
        uiHandler.removeCallbacksAndMessages(null)
        // The Mat holds native memory that the garbage collector does not reclaim, so it needs an
        // explicit release.
        frameMat?.release()
        adBannerView?.destroy()
    }


}
