package com.landaren.scanner

import A1.BannerEventListener
import G.AlertDialogBuilder
import I1.EventLogger
import L0.CameraActionTask
import L0.CustomToast
import L0.DialogCancelListener
import L0.FilterApplyTask
import L0.FilterType
import L0.FrameAnalyzer
import L0.PermissionClickListener
import L0.PreviewSessionCallback
import L0.PreviewSurfaceListener
import L0.ResultDisplayTask
import L0.ScanAdapter
import L0.ScanAnimListener
import L0.ZoomAnimatorListener
import android.Manifest
import android.animation.ValueAnimator
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.app.ActivityCompat
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import f.BaseActivity
import f.DialogParams
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.roundToInt
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class CameraActivity : BaseActivity() {
    var bannerAdView: BannerAdView? = null
    var scanAnimator: ValueAnimator? = null
    var lastFrameTime: Long = 0
    var detectionCount: Int = 0
    lateinit var scanAdapter: ScanAdapter
    var isAutoCaptured: Boolean = false
    lateinit var customToast: CustomToast
    var captureSize: Size? = null
    var doneButton: Button? = null
    lateinit var saveButton: ImageView
    var retakeButton: Button? = null
    lateinit var autocropButton: ImageView
    var filterButton: Button? = null
    lateinit var panel: View
    var isPreviewRunning: Boolean = false
    var compensation: Int = 0
    lateinit var resultView: LinearLayout
    var skipExitDialog: Boolean = false
    lateinit var circleButton: ImageView
    var captureStartTime: Long? = null
    var zoomAnimator: ValueAnimator? = null
    var lastZoomTime: Long = 0
    lateinit var textureView: TextureView
    var frameAnalyzer: FrameAnalyzer? = null
    var ioImageReader: ImageReader? = null
    lateinit var cameraManager: CameraManager
    lateinit var uiHandler: Handler
    var cameraDevice: CameraDevice? = null
    var captureSession: CameraCaptureSession? = null
    var previewRequestBuilder: CaptureRequest.Builder? = null
    var imageReader: ImageReader? = null
    lateinit var backgroundHandler: Handler
    var sensorOrientation: Int = 0
    var frameCounter: Int = 0
    var recentDetections = ArrayList<Any>()
    val backgroundThread: HandlerThread
    var captureCountdown: Int = 0
    val executor: ThreadPoolExecutor
    val isProcessing: AtomicBoolean
    var isFirstScan: Boolean = false
    val frameInterval: Long
    var baseZoom: Float = 0f
    var isAutoMode: Boolean = false
    var adUnitId: String = ""
    val scanPages: ArrayList<Any>
    val imageSize: Size
    var currentZoom: Float = 0f
    val zoomLock: Any
    val zoomAnimationDuration: Long

    /**
     * Works on mat in place, and mat must be 3-channel RGB. The HSV step needs RGB, and enh32F
     * (from the copy of mat) is multiplied by the 3-channel invMask.
     */
    fun enhanceDocument(mat: Mat, quick: Boolean) {
        Core.normalize(mat, mat, 0.0, 255.0, Core.NORM_MINMAX)

        // Snapshot taken after normalization but before any blending. It becomes the second input
        // of the mask blend below.
        val originalGray = Mat().apply { mat.copyTo(this) }

        val claheMat = applyClahe(mat)
        sharpen(originalGray, 1.9)

        val preFiltered = Mat().apply { mat.copyTo(this) }

        // Result is 0.4*clahe + 0.6*mat + 30. For example, 100 and 100 give 130, and 8-bit results
        // saturate at 255.
        Core.addWeighted(claheMat, 0.4, preFiltered, 0.6, 30.0, preFiltered)

        for (i in 0 until 2) {
            denoise(preFiltered)
        }

        if (quick) adjustLevels(preFiltered, 1, 1) else adjustLevels(preFiltered, 95, 25)

        // Blurred luminance mask in [0, 1] used to blend the filtered and original images
        val grayMat = Mat()
        // The mask needs one channel. Use the filtered image's luminance, or the image itself if
        // it is already gray.
        if (preFiltered.channels() == 3) Imgproc.cvtColor(preFiltered, grayMat, Imgproc.COLOR_RGB2GRAY) else preFiltered.copyTo(grayMat)

        val mask = Mat()
        // Scales 0..255 to 0..1. For example, 128 becomes about 0.502.
        grayMat.convertTo(mask, CvType.CV_32F, 1.0 / 255.0)
        Imgproc.GaussianBlur(mask, mask, org.opencv.core.Size(21.0, 21.0), 5.0)
        grayMat.release()

        val minMaxResult = Core.minMaxLoc(mask)
        // Keeps the mask inside [0, 1] so that both mask and 1 - mask stay non-negative weights.
        if (minMaxResult.minVal < 0.0 || minMaxResult.maxVal > 1.0) {
            Core.min(mask, Scalar(1.0), mask)
            Core.max(mask, Scalar(0.0), mask)
        }

        val backgroundMat = Mat()
        // Forces 3 channels so this matches mask3 in the per-element multiply.
        if (preFiltered.channels() == 1) Imgproc.cvtColor(preFiltered, backgroundMat, Imgproc.COLOR_GRAY2RGB) else preFiltered.copyTo(backgroundMat)
        preFiltered.release()

        val foreground = Mat()
        val orig32F = Mat()
        val enh32F = Mat()
        backgroundMat.convertTo(orig32F, CvType.CV_32F)
        originalGray.convertTo(enh32F, CvType.CV_32F)

        val mask3 = Mat()
        Imgproc.cvtColor(mask, mask3, Imgproc.COLOR_GRAY2RGB)
        val invMask = Mat()
        val ones = Mat(mask3.size(), mask3.type(), Scalar(1.0, 1.0, 1.0))
        Core.subtract(ones, mask3, invMask)
        ones.release()

        // Per pixel: (0.9*filtered + 0.1*original)*m + original*(1 - m). With m = 0.8, filtered
        // 200 and original 100, that is 0.8*190 + 0.2*100 = 172. Bright areas follow the filtered
        // image and dark areas keep the original.
        Core.addWeighted(orig32F, 0.9, enh32F, 0.1, 0.0, foreground)
        Core.multiply(foreground, mask3, foreground)
        Core.multiply(enh32F, invMask, enh32F)
        Core.add(foreground, enh32F, foreground)
        // Converting back to 8-bit rounds and saturates into 0..255.
        foreground.convertTo(mat, CvType.CV_8U)

        // Boost saturation and value in HSV space
        val hsvMat = Mat()
        Imgproc.cvtColor(mat, hsvMat, Imgproc.COLOR_RGB2HSV)
        val channels = ArrayList<Mat>()
        Core.split(hsvMat, channels)
        val satChannel = channels[1]
        // Saturation grows by 1.6 and value by 1.2, capped at 255. For example, saturation 100
        // becomes 160, and value 220 becomes 255.
        Core.multiply(satChannel, Scalar(1.6), satChannel)
        Core.min(satChannel, Scalar(255.0), satChannel)
        val vChannel = channels[2]
        Core.multiply(vChannel, Scalar(1.2), vChannel)
        Core.min(vChannel, Scalar(255.0), vChannel)
        Core.merge(channels, hsvMat)
        Imgproc.cvtColor(hsvMat, mat, Imgproc.COLOR_HSV2RGB)
        for (ch in channels) ch.release()
        hsvMat.release()
        mask.release()
        mask3.release()
        invMask.release()
        backgroundMat.release()
        orig32F.release()
        originalGray.release()
        enh32F.release()
        foreground.release()

        balanceColors(mat)

        sharpen(mat, 2.7)

        if (quick) adjustTone(mat, 1, 1) else adjustTone(mat, 95, 40)
        sharpen(mat, 0.3)

        sharpen(claheMat, 2.7)

        // The final output is 40% of the processed image plus 60% of the CLAHE result. That result
        // came from the normalized input, before denoise, levels and color steps.
        Core.addWeighted(mat, 0.4, claheMat, 0.6, 0.0, mat)
        claheMat.release()

        finishEnhancement(mat)
    }

    fun notifyUi() {
        uiHandler.post(CameraActionTask(this, 1))
    }


    /**
     * Bitmaps are recycled and then nulled, so no holder keeps a reference to a recycled bitmap.
     */
    fun resetScan() {
        isProcessing.set(false)
        try {
            recentDetections.clear()
        } catch (e: Exception) {
        }
        notifyUi()
        scanAdapter.apply {
            resultBmp?.recycle()
            originalResultBmp?.recycle()
            bitmapRaw?.recycle()
            bitmapCurrent?.recycle()
            resultBmp = null
            originalResultBmp = null
            bitmapRaw = null
            bitmapCurrent = null
        }

        customToast.hide()
        // Restores the preview buffer size to imageSize before the new session is built on this
        // surface.
        textureView.surfaceTexture?.setDefaultBufferSize(imageSize.width, imageSize.height)
        resultView.visibility = View.GONE
        panel.visibility = View.GONE
        showCaptureHint()
        circleButton.visibility = View.VISIBLE
        autocropButton.visibility = View.VISIBLE
        saveButton.visibility = View.VISIBLE
        startScanAnimation()
        frameCounter = 0
        detectionCount = 0
        isFirstScan = true
        // Closes the old session and clears the preview flag before a new session is requested.
        // PreviewSessionCallback receives the new one.
        captureSession?.close()
        captureSession = null
        isPreviewRunning = false

        try {
            val device = cameraDevice
            if (device != null) {
                val surfaces = listOf(
                    Surface(textureView.surfaceTexture),
                    imageReader!!.surface,
                    ioImageReader!!.surface
                )
                // Needs both image readers to be set. Otherwise the exception is swallowed and no
                // session is created.
                device.createCaptureSession(surfaces, PreviewSessionCallback(this), backgroundHandler)
            }
        } catch (e: Exception) {
        }

        // Posted 700 ms later, after the session request above has been issued.
        uiHandler.postDelayed(CameraActionTask(this, 0), 700)
    }

    fun retakeScan() {
        EventLogger.getInstance().log(null, "RETAKE")
        val pos = scanAdapter.selectedPosition
        // Does nothing when the selected page is the last entry.
        if (pos < scanPages.size - 1) {
            scanPages.removeAt(pos)
            if (scanPages.size <= 1) {
                resetScan()
                scanAdapter.selectedPosition = 0
            } else {
                // Example: 3 pages with pos 1 leaves 2 pages. Since 1 is not below 1, the
                // selection moves to 0.
                val newPos = if (pos < scanPages.size - 1) pos else pos - 1
                scanAdapter.selectedPosition = newPos
            }
            scanAdapter.notifyDataSetChanged()
            resetScan()
        }
    }

    /**
     * The display name has one-second resolution plus the tag. The image is stored at 1/1.5 scale,
     * so 3000x4000 becomes 2000x2666.
     */
    fun saveBitmap(tag: String, bitmap: Bitmap) {
        val fileName = "Scan_${SimpleDateFormat("MM-dd_HHmmss", Locale.getDefault()).format(Date())}_$tag.jpg"
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width / 1.5).toInt(), (bitmap.height / 1.5).toInt(), true)
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, as MediaStore expects.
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
            // Removes the row inserted above so a failed write leaves no empty entry.
            uri?.let { contentResolver.delete(it, null, null) }
        } finally {
            scaledBitmap.recycle()
        }
    }

    /**
     * Returns the first back-facing camera, or else the first listed id. Throws if the device
     * lists no cameras.
     */
    fun findFrontCameraId(): String {
        for (id in cameraManager.cameraIdList) {
            val facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
            if (facing == CameraCharacteristics.LENS_FACING_BACK) return id
        }
        return cameraManager.cameraIdList[0]
    }

    fun applyFilter(filterType: FilterType) {
        uiHandler.post(FilterApplyTask(this, filterType, 0))
    }

    fun setExposure(value: Int) {
        try {
            // The value is stored even when no session exists yet. It is not range-checked against
            // the device's compensation range.
            compensation = value
            previewRequestBuilder?.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value)
            captureSession?.setRepeatingRequest(previewRequestBuilder!!.build(), null, backgroundHandler)
        } catch (ignored: CameraAccessException) {
        } catch (ignored: IllegalStateException) {
        }
    }

    fun animateZoom(targetZoom: Float) {
        // Callers may come from different threads, and zoomAnimator is read and replaced as one
        // step.
        synchronized(zoomLock) {
            try {
                // Limits zoom to 1x..5x. For example, 7 becomes 5.
                val clampedZoom = targetZoom.coerceIn(1.0f, 5.0f)

                // Skip if a running animation already heads to nearly the same zoom
                val currentAnim = zoomAnimator
                if (currentAnim != null && currentAnim.isRunning) {
                    // Compares the animator's current value, not its end value, against the new
                    // target.
                    val endValue = currentAnim.animatedValue as? Float
                    if (endValue != null && abs(endValue - clampedZoom) < 0.1f) {
                        return
                    }
                }

                currentAnim?.cancel()

                // Starts from currentZoom, so a cancelled animation continues from wherever the
                // zoom had reached.
                val animator = ValueAnimator.ofFloat(currentZoom, clampedZoom).apply {
                    duration = zoomAnimationDuration
                    interpolator = LinearInterpolator()
                    addUpdateListener(ScanAnimListener(this@CameraActivity, 1))
                    addListener(ZoomAnimatorListener(this@CameraActivity, clampedZoom))
                }
                animator.start()
                zoomAnimator = animator
            } catch (ignored: Exception) {
            }
        }
    }


    fun loadAd() {
        bannerAdView?.let { bannerAdView ->
            bannerAdView.setAdUnitId(adUnitId)
            val displayMetrics = bannerAdView.resources.displayMetrics
            // Converts pixels to dp. For example, 1080 px at density 2.75 gives about 392.7,
            // rounded to 393.
            val adWidth = displayMetrics.widthPixels / displayMetrics.density
            val adSize = adWidth.roundToInt()
            bannerAdView.setAdSize(BannerAdSize.stickySize(this, adSize))
            bannerAdView.setBannerAdEventListener(BannerEventListener(5, this))

            val adRequest = AdRequest.Builder().build()
            bannerAdView.loadAd(adRequest)
        }
    }


    fun openCamera() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        cameraManager = getSystemService(CAMERA_SERVICE) as CameraManager
        // Sets up the preview at once if the surface exists. Otherwise the listener does it when
        // the surface becomes available.
        if (textureView.isAvailable) {
            attachSurfaceListener()
        } else {
            textureView.surfaceTextureListener = PreviewSurfaceListener(this, 1)
        }
    }


    fun showCaptureHint() {
        try {
            // No hint is shown while a result is on screen.
            if (resultView.visibility == View.VISIBLE) return
        } catch (ignored: Exception) {
        }
        if (isAutoMode) {
            val message = getString(2131689619)
            // Duration 1000000 keeps the hint up until hide() is called, as resetScan does.
            customToast.show(message, false, 1000000, true)
        } else {
            try {
                recentDetections.clear()
            } catch (ignored: Exception) {
            }
            val message = getString(2131689618)
            customToast.show(message, false, 1000000, true)
        }
    }

    fun showExitDialog() {
        if (skipExitDialog) return
        val builder = AlertDialogBuilder(this)
        val params = builder.params as DialogParams
        params.title = getString(2131689599)
        params.message = getString(2131689600)
        val positiveText = getString(2131689511)
        val positiveListener = PermissionClickListener(this, 0)
        params.positiveButtonText = positiveText
        params.positiveButtonListener = positiveListener
        val negativeText = getString(2131689509)
        val negativeListener = PermissionClickListener(this, 1)
        params.negativeButtonText = negativeText
        params.negativeButtonListener = negativeListener
        params.onCancelListener = DialogCancelListener(this)
        builder.create().show()
    }

    fun showResult(bitmap: Bitmap, isAuto: Boolean) {
        // Ignores repeat calls while a result is already displayed.
        if (resultView.visibility == View.VISIBLE) {
            return
        }
        // Pushes the countdown far out so no further capture fires while the result is shown.
        captureCountdown = 10000000
        scanAnimator?.cancel()
        isAutoCaptured = isAuto
        uiHandler.post(ResultDisplayTask(isAuto, bitmap, this))
    }


}
