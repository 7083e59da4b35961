package com.landaren.scanner

import android.animation.ValueAnimator
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.TextureView
import android.widget.Button
import android.widget.ImageView
import base.AlertParams
import base.BaseActivity
import compat.PermissionCompat
import detection.DetectionResult
import dialog.AlertDialogBuilder
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import app.scanner.CameraActionTask
import app.scanner.MultiTaskRunnable
import app.scanner.PermissionClickListener
import app.scanner.PreviewSurfaceListener
import scan.ScanAdapter
import scan.ScanItem
import util.ListUtils

class CameraActivity : BaseActivity() {

    var cameraState = 0

    var cameraState2 = 0

    var previewState = 0

    var permissionRequested = false

    lateinit var textureView: TextureView

    lateinit var captureButton: Button

    lateinit var autocropButton: ImageView

    lateinit var scanAdapter: ScanAdapter

    val historyList = ArrayList<ScanItem>()

    var cameraDevice: CameraDevice? = null

    val previewSize: Size

    var captureSession: CameraCaptureSession? = null

    var captureRequestBuilder: CaptureRequest.Builder? = null

    lateinit var uiHandler: Handler

    lateinit var backgroundHandler: Handler

    val backgroundThread: HandlerThread

    val executor: ExecutorService

    val lock: Any

    val cameraPermissionRequestCode: Int

    val storagePermissionRequestCode: Int

    override fun onRequestPermissionsResult(reqCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(reqCode, permissions, grantResults)
        // Cleared so that onResume may ask for the permission again.
        this.permissionRequested = false
        if (reqCode == this.cameraPermissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.onCameraAllowed()
            } else if (PermissionCompat.shouldShowRationale(this)) {
                this.onCameraDenied()
            } else {
                // This is reached when the request was refused and no rationale should be shown.
                // The dialog is the only remaining prompt.
                val dialogBuilder = AlertDialogBuilder(this)
                val alertParams = dialogBuilder.params as AlertParams
                alertParams.title = this.getString(R.string.permission_denied)
                alertParams.message = this.getString(R.string.camera_permission_required)
                alertParams.positiveText = this.getString(R.string.open)
                alertParams.positiveListener = PermissionClickListener(this, 2)
                alertParams.negativeText = this.getString(R.string.cancel)
                alertParams.negativeListener = PermissionClickListener(this, 3)
                dialogBuilder.create().show()
            }
        } else if (reqCode == this.storagePermissionRequestCode &&
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            // Needs a preview bitmap and a valid selected index. Any failure is swallowed, so the
            // save is simply skipped.
            try {
                val bitmap = this.previewBitmap!!
                this.saveScan(historyList[scanAdapter.selectedIndex].filter.toString(), bitmap)
            } catch (_: Exception) {
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (PermissionCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            this.onCameraAllowed()
        } else if (PermissionCompat.shouldShowRationale(this)) {
            this.onCameraDenied()
        } else if (!this.permissionRequested) {
            this.permissionRequested = true
            PermissionCompat.requestPermissions(this, arrayOf("android.permission.CAMERA"), this.cameraPermissionRequestCode)
        }
        // The camera can only start once the preview surface exists. Otherwise a listener is
        // registered on the TextureView.
        if (this.textureView.isAvailable) {
            this.startCamera()
        } else {
            this.textureView.setSurfaceTextureListener(PreviewSurfaceListener(this, 0))
        }
    }

    fun setZoomRatio(zoom: Float) {
        try {
            // CONTROL_ZOOM_RATIO exists only from API 30. On older devices this call does nothing.
            if (Build.VERSION.SDK_INT >= 30) {
                val builder = this.captureRequestBuilder
                if (builder != null) {
                    builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom)
                }
                val captureSession = this.captureSession
                if (captureSession != null) {
                    // The repeating request is rebuilt so the new zoom applies to the live
                    // preview. Errors are ignored.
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

    var detectedPoints: ArrayList<Point?>? = null

    val scaleFactor: Double

    var previewBitmap: Bitmap? = null

    var contours = ArrayList<MatOfPoint>()
    var cornerPoints: Array<PointF> = arrayOf()
    val animating = AtomicBoolean(false)
    var animator: ValueAnimator? = null
    var lastTimestamp: Long? = null

    fun startCapture() {
        animating.set(true)
        cameraState = 10000000
        if (animator != null) {
            animator!!.cancel()
        }
        // Corner points are scaled by scaleFactor before being handed to the background task.
        val captureCorners = cornerPoints.map { p ->
            Point(p.x * scaleFactor, p.y * scaleFactor)
        }.toTypedArray()
        // The processing runs on the executor, so it stays off the UI thread.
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
        // With targetWidth 1020 and a 1000-pixel-wide frame, scale is 1.0, scaledWidth 1000,
        // padding 10 and paddedWidth 1020.
        val scale = targetWidth / ((2 * 0.01 + 1) * width)
        val scaledWidth = (width * scale).toInt()
        val resizedMat = Mat()
        val scaledHeight = (height * scale).toInt()
        Imgproc.resize(bitmap, resizedMat, org.opencv.core.Size(), scale, scale, 3)
        val padding = (scaledWidth * 0.01).toInt()
        val paddedWidth = padding * 2 + scaledWidth
        // The padded canvas keeps the source aspect ratio, so vertical padding follows from the
        // width. A 1000x750 frame padded to 1020 wide gives paddedHeight 765 and topY 7.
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
        val image = detection.image as Mat
        (detection.score as Number).toDouble()
        val contour = detection.contour as MatOfPoint?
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
            // Maps detected points back to source-frame pixels. Each point is divided by the
            // scale, has the padding and topY offsets removed, and is pulled 1% towards the centre
            // so the mask sits just inside the document edge.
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
                // Each point is a quadratic control point, and each curve ends at the midpoint to
                // the next point, which rounds the polygon's corners. The last segment, drawn
                // below, closes back to the first point.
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
            // Only the inside of the path receives the original frame. Outside it, the 200-grey
            // fill drawn earlier stays.
            canvas.clipPath(path)
            val originalBitmap = Bitmap.createBitmap(cols, rows, Bitmap.Config.ARGB_8888)
            Utils.matToBitmap(bitmap, originalBitmap)
            canvas.drawBitmap(originalBitmap, 0f, 0f, paint)
            canvas.restoreToCount(savedCount)
            val effectPaint = Paint().apply {
                isAntiAlias = true
                xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            }
            // The glow is drawn after the clip is restored, so the blurred stroke spreads over
            // both sides of the edge.
            canvas.drawBitmap(effectBitmap, 0f, 0f, effectPaint)
            Utils.bitmapToMat(workingBitmap, outputMat)
            // bitmapToMat yields a four-channel Mat, which is converted when the input Mat has a
            // different type.
            if (outputMat.type() != bitmap.type()) Imgproc.cvtColor(outputMat, outputMat, 1)
            // If size or type still differ, the unmasked input is returned instead.
            if (bitmap.cols() != outputMat.cols() || bitmap.rows() != outputMat.rows() || bitmap.type() != outputMat.type()) {
                bitmap.copyTo(outputMat)
            }
            originalBitmap.recycle()
            maskBitmap.recycle()
            effectBitmap.recycle()
            adjustedContourMat.release()
        } else {
            // With no contour, or an empty one, the frame is returned unchanged.
            bitmap.copyTo(outputMat)
        }
        // These native buffers are freed here. The returned outputMat belongs to the caller.
        resizedMat.release()
        image.release()
        contour?.release()
        workingBitmap.recycle()
        return outputMat
    }

}
