/*
 * Runs one of several jobs chosen by the integer kind, casting target, arg1 and arg2 to the types
 * that job needs; a mismatch fails with a ClassCastException. Kinds 0 to 2 serve CameraActivity:
 * kind 0 stops the preview, scales the detected corners to the capture resolution and sends a
 * still capture request, kind 1 filters a Mat and builds a page-fitted Bitmap, and kind 2 shows
 * that Bitmap. Kind 1 hands its result to kind 2 by posting a new instance to the activity's
 * uiHandler, so the view work runs on that handler's thread. Kind 3 gives an executor to an emoji
 * metadata loader and reports any failure to an InitCallback, and the remaining kinds pass their
 * three values on to methods of other classes.
 */
package app.scanner

import callback.InitCallback
import util.FontProviderUtil

import android.content.Context
import android.graphics.Bitmap
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.os.Process
import android.view.View

import com.landaren.scanner.CameraActivity
import com.monetization.ads.mediation.banner.d_2

import io.appmetrica.analytics.AppMetricaConfig
import io.appmetrica.analytics.AppMetricaLibraryAdapterConfig
import io.appmetrica.analytics.impl.D0_2
import io.appmetrica.analytics.impl.m1_2
import io.appmetrica.analytics.impl.w0
import io.appmetrica.analytics.plugins.PluginErrorDetails

import java.util.concurrent.ThreadPoolExecutor

import androidx.emoji2.text.i_2
import androidx.emoji2.text.k_2
import androidx.emoji2.text.l_2
import androidx.emoji2.text.q_2

import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * [Runnable] that runs one of several tasks, selected by [kind], on [target] with [arg1] and [arg2].
 */
class MultiTaskRunnable(val target: Any?, val arg1: Any?, val arg2: Any?, val kind: Int) : Runnable {
    
    /**
     * Builds a kind 1 filter task by reordering the arguments: the activity becomes target, the
     * Mat becomes arg1 and the FilterType becomes arg2.
     */
    constructor(mat: Mat?, type: FilterType, activity: CameraActivity) : this(activity, mat, type, 1)

    /**
     * Dispatches on kind; any value not matched from 0 to 6 falls through to the final branch.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // Raises this thread to audio priority, above the default for background work, so
                // the capture setup is less likely to be delayed.
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
                val activity = target as CameraActivity
                // With no preview running there is nothing to capture, so the animating flag is
                // cleared and nothing else is done.
                if (!activity.isPreviewRunning) {
                    activity.animating.set(false)
                    return
                }

                // Both values are required further down: maxResolution for the scale factors and
                // captureImageReader for the capture surface, and the !! uses below rely on this
                // check.
                if (activity.maxResolution == null || activity.captureImageReader == null) {
                    activity.animating.set(false)
                    return
                }

                // Stops the repeating preview request before the still capture; if this throws,
                // the capture is abandoned and animating is cleared.
                try {
                    activity.captureSession?.stopRepeating()
                } catch (e: Exception) {
                    activity.animating.set(false)
                    return
                }

                // Scale corners from preview resolution to capture resolution
                val previewWidth = activity.previewSize.width.toDouble()
                val previewHeight = activity.previewSize.height.toDouble()

                // The scale maps points from a frame of previewSize times scaleFactor onto
                // maxResolution; for example, a 1280x720 preview with scaleFactor 0.5 gives
                // 640x360, and a 4000x3000 maxResolution then gives scaleX 6.25 and scaleY about
                // 8.33.
                val maxResolutionWidth = previewWidth * activity.scaleFactor
                val maxResolutionHeight = previewHeight * activity.scaleFactor

                val scaleX = activity.maxResolution!!.width / maxResolutionWidth
                val scaleY = activity.maxResolution!!.height / maxResolutionHeight

                // arg1 must be an Array<Point>; each corner is scaled separately on x and y, so
                // differing aspect ratios are handled, and the result is stored on the activity.
                val scaledCorners = (arg1 as Array<Point>).map {
                    Point(it.x * scaleX, it.y * scaleY)
                }
                activity.captureCorners = scaledCorners.toTypedArray()

                // Scale contours from preview resolution to capture resolution
                val scaledContours = (arg2 as ArrayList<MatOfPoint>).map { contour ->
                    val scaledPoints = contour.toList().map { Point(it.x * scaleX, it.y * scaleY) }.toTypedArray()
                    MatOfPoint(*scaledPoints)
                }

                // Take full-res picture (no flash)
                try {
                    // A null cameraDevice gives a null builder; the captureBuilder!! below then
                    // throws, and that exception is caught by the handler at the end of this
                    // block.
                    val captureBuilder: CaptureRequest.Builder? = activity.cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
                    captureBuilder?.apply {
                        addTarget(activity.captureImageReader!!.surface)
                        // HDR scene mode with high-quality noise reduction, edge and hot-pixel
                        // settings is used only when isFocused is true on API 31 or higher; every
                        // other case sets only auto exposure and auto white balance.
                        if (activity.isFocused && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_USE_SCENE_MODE)
                            set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_HDR)
                            set(CaptureRequest.HOT_PIXEL_MODE, CaptureRequest.HOT_PIXEL_MODE_HIGH_QUALITY)
                            set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                            set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)
                            set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY)
                            set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_HIGH_QUALITY)
                        } else {
                            set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                            set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)
                        }
                        set(CaptureRequest.JPEG_ORIENTATION, when (activity.sensorOrientation) {
                            // Only 90 and 270 pass through. Any other sensorOrientation, including 180,
                            // writes 0.
                            90 -> 90
                            270 -> 270
                            else -> 0
                        })
                        set(CaptureRequest.JPEG_QUALITY, 100.toByte())
                        set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)

                        // Copies the zoom ratio from the preview's request builder so the still
                        // frame matches what the preview showed; CONTROL_ZOOM_RATIO exists only
                        // from API 30.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) set(CaptureRequest.CONTROL_ZOOM_RATIO, activity.captureRequestBuilder?.get(CaptureRequest.CONTROL_ZOOM_RATIO))
                    }

                    // The capture result goes to CaptureCompletedCallback on backgroundHandler; a
                    // null captureSession makes this call a no-op.
                    activity.captureSession?.capture(
                        captureBuilder!!.build(),
                        CaptureCompletedCallback(activity),
                        activity.backgroundHandler
                    )
                } catch (e: Exception) {
                    // Any failure while building or sending the request clears animating; on
                    // success the flag is left set here.
                    activity.animating.set(false)
                }
            }
            1 -> {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
                // arg1 may be null; in that case no filtering happens and a kind 9
                // CameraActionTask is posted to the UI handler instead.
                val original = arg1 as Mat?
                val activity = target as CameraActivity
                if (original != null) {

                    // Copy the original
                    val mat = Mat()
                    // Filters change the Mat in place, so they work on a copy and the caller's
                    // original stays untouched.
                    original.copyTo(mat)

                    // Enhancement switch
                    when (arg2 as FilterType) {
                        // ORIGINAL changes no pixels, but the copy still goes through the rotation
                        // and page fitting below.
                        FilterType.ORIGINAL -> {
                        }
                        FilterType.ENHANCED -> {
                            // isPageAligned is passed so the enhancement can depend on whether the
                            // page is already aligned.
                            activity.enhanceDocument(mat, activity.currentDocument.isPageAligned)
                        }
                        FilterType.ENHANCED2 -> {
                            // Black-and-white enhancement is followed by a vignette on the same
                            // Mat.
                            activity.enhanceBlackAndWhite(mat, activity.currentDocument.isPageAligned)
                            CameraActivity.applyVignette(mat, 160, 40)
                        }
                        FilterType.BINARY -> {
                            // Stretches the pixel range to the full 0 to 255 before any further
                            // processing.
                            Core.normalize(mat, mat, 0.0, 255.0, Core.NORM_MINMAX)

                            // Aplicar gamma a la imagen
                            val noShadow = Mat()
                            // noShadow is a gamma-adjusted copy that later serves as the second
                            // layer of the mask blend.
                            mat.copyTo(noShadow)
                            CameraActivity.applyGamma(noShadow, 1.8)

                            val colorImg = Mat()
                            mat.copyTo(colorImg)

                            // Denoise runs twice on the colour copy only, leaving noShadow
                            // unsmoothed.
                            repeat(2) { CameraActivity.denoise(colorImg) }

                            CameraActivity.applyVignette(colorImg, 95, 25)

                            // Máscara de papel: gris normalizado y desenfocado
                            val grayFloat = Mat()
                            // A 3-channel image is converted to gray; any other channel count is
                            // copied as it is.
                            if(colorImg.channels() == 3) {Imgproc.cvtColor(colorImg, grayFloat, Imgproc.COLOR_RGB2GRAY)} else {colorImg.copyTo(grayFloat)}
                            val blurredGray = Mat()
                            // Dividing by 255 turns the gray into a float mask in 0 to 1, so it
                            // can be used directly as a per-pixel weight.
                            grayFloat.convertTo(blurredGray, CvType.CV_32F, 1.0 / 255.0)
                            // A 21x21 kernel with sigma 5 makes the mask change smoothly, so the
                            // blend has no hard seams.
                            Imgproc.GaussianBlur(blurredGray, blurredGray, Size(21.0, 21.0), 5.0)

                            grayFloat.release()

                            val minMax = Core.minMaxLoc(blurredGray)
                            // Clamps the mask to 0 to 1 so that both the mask and its inverse are
                            // valid weights.
                            if (minMax.minVal < 0.0 || minMax.maxVal > 1.0) {
                                Core.min(blurredGray, Scalar(1.0), blurredGray)
                                Core.max(blurredGray, Scalar(0.0), blurredGray)
                            }

                            // Fusionar la imagen gris con la imagen de color usando el paperMask
                            val grayColor2 = Mat()
                            // Convertir la imagen gris a RGB si es necesario
                            if (colorImg.channels() == 1) {
                                // The mask is three-channel, so the colour layer is made
                                // three-channel to match it.
                                Imgproc.cvtColor(colorImg, grayColor2, Imgproc.COLOR_GRAY2RGB)
                            } else {
                                colorImg.copyTo(grayColor2)
                            }

                            colorImg.release()

                            val norm = Mat()
                            val f1 = Mat()
                            val f2 = Mat()
                            // Both layers become 32-bit float so the weighted sums below neither
                            // saturate nor round.
                            grayColor2.convertTo(f1, CvType.CV_32F)
                            noShadow.convertTo(f2, CvType.CV_32F)

                            val paperMask32 = Mat()
                            // The mask is expanded to three channels so it can multiply each RGB
                            // channel element by element.
                            Imgproc.cvtColor(blurredGray, paperMask32, Imgproc.COLOR_GRAY2RGB)

                            val invPaper = Mat()
                            val ones = Mat(paperMask32.size(), paperMask32.type(), Scalar(1.0, 1.0, 1.0))
                            // invPaper is 1 minus the mask, the weight given to the noShadow
                            // layer.
                            Core.subtract(ones, paperMask32, invPaper)
                            ones.release()

                            // Result = m*(0.8*colour + 0.2*noShadow) + (1-m)*noShadow; with m
                            // 0.75, colour 200 and noShadow 100 that gives 0.75*180 + 0.25*100 =
                            // 160.
                            Core.addWeighted(f1, 0.8, f2, 0.2, 0.0, norm)
                            Core.multiply(norm, paperMask32, norm)
                            Core.multiply(f2, invPaper, f2)

                            Core.add(norm, f2, norm)
                            // Converting back to 8-bit saturates any value outside 0 to 255.
                            norm.convertTo(mat, CvType.CV_8U)

                            // Convertir a HSV para manipulación de color
                            val hsv = Mat()
                            // For 8-bit input OpenCV's HSV uses hue 0 to 180 and saturation and
                            // value 0 to 255.
                            Imgproc.cvtColor(mat, hsv, Imgproc.COLOR_RGB2HSV)

                            // Separar canales
                            val channels = mutableListOf<Mat>()
                            Core.split(hsv, channels)

                            // Reducir saturación
                            Core.multiply(channels[1], Scalar(0.1), channels[1])
                            Core.min(channels[1], Scalar(255.0), channels[1])

                            // Aumentar brillo general
                            Core.multiply(channels[2], Scalar(1.1), channels[2])
                            Core.min(channels[2], Scalar(255.0), channels[2])

                            Core.merge(channels, hsv)
                            Imgproc.cvtColor(hsv, mat, Imgproc.COLOR_HSV2RGB)
                            // The split channels are separate Mats and are freed once they are
                            // merged back.
                            channels.forEach { it.release() }

                            // Liberar memoria
                            hsv.release()
                            blurredGray.release()
                            paperMask32.release()
                            invPaper.release()
                            grayColor2.release()
                            f1.release()
                            noShadow.release()
                            f2.release()
                            norm.release()

                            // Sharpening comes before the gamma, vignette and gamma sequence, so
                            // that sequence also acts on the sharpened edges.
                            CameraActivity.sharpenImage(mat)

                            CameraActivity.applyGamma(mat, 3.3)
                            CameraActivity.applyVignette2(mat, 95, 40)
                            CameraActivity.applyGamma(mat, 0.4)

                            // A final normalisation stretches the result back to the full 0 to 255
                            // range.
                            Core.normalize(mat, mat, 0.0, 255.0, Core.NORM_MINMAX)
                        }
                        FilterType.FINE -> {
                            // When the page is aligned, both vignettes below use the minimal 1 and
                            // 1 parameters instead of the stronger defaults.
                            val autoCrop = activity.currentDocument.isPageAligned

                            Core.normalize(mat, mat, 0.0, 255.0, Core.NORM_MINMAX)

                            val noShadow = Mat()
                            mat.copyTo(noShadow)
                            // applyScanMask returns a separate layer, which is blended in now and
                            // blended again at the end.
                            val blendLayer = activity.applyScanMask(mat)

                            // Aplicar gamma a la imagen
                            CameraActivity.applyGamma(noShadow, 1.7)

                            val colorImg = Mat()
                            mat.copyTo(colorImg)
                            // colorImg = 0.4*blend + 0.6*colour + 30; for example blend 100 and
                            // colour 150 give 40 + 90 + 30 = 160.
                            Core.addWeighted(blendLayer, 0.4, colorImg, 0.6, 30.0, colorImg)

                            repeat(2) { CameraActivity.denoise(colorImg) }

                            if(autoCrop) {CameraActivity.applyVignette(colorImg, 1, 1)} else {CameraActivity.applyVignette(colorImg, 95, 25)}

                            // Máscara de papel: gris normalizado y desenfocado
                            val grayFloat = Mat()
                            if(colorImg.channels() == 3) {Imgproc.cvtColor(colorImg, grayFloat, Imgproc.COLOR_RGB2GRAY)} else {colorImg.copyTo(grayFloat)}
                            val blurredGray = Mat()
                            grayFloat.convertTo(blurredGray, CvType.CV_32F, 1.0 / 255.0)
                            Imgproc.GaussianBlur(blurredGray, blurredGray, Size(21.0, 21.0), 5.0)

                            grayFloat.release()

                            val minMax = Core.minMaxLoc(blurredGray)
                            if (minMax.minVal < 0.0 || minMax.maxVal > 1.0) {
                                Core.min(blurredGray, Scalar(1.0), blurredGray)
                                Core.max(blurredGray, Scalar(0.0), blurredGray)
                            }

                            // Fusionar la imagen gris con la imagen de color usando el paperMask
                            val grayColor2 = Mat()
                            // Convertir la imagen gris a RGB si es necesario
                            if (colorImg.channels() == 1) {
                                Imgproc.cvtColor(colorImg, grayColor2, Imgproc.COLOR_GRAY2RGB)
                            } else {
                                colorImg.copyTo(grayColor2)
                            }

                            colorImg.release()

                            val norm = Mat()
                            val f1 = Mat()
                            val f2 = Mat()
                            grayColor2.convertTo(f1, CvType.CV_32F)
                            noShadow.convertTo(f2, CvType.CV_32F)

                            val paperMask32 = Mat()
                            Imgproc.cvtColor(blurredGray, paperMask32, Imgproc.COLOR_GRAY2RGB)

                            val invPaper = Mat()
                            val ones = Mat(paperMask32.size(), paperMask32.type(), Scalar(1.0, 1.0, 1.0))
                            Core.subtract(ones, paperMask32, invPaper)
                            ones.release()

                            // Same mask blend as BINARY, but the weights are 0.9 and 0.1, so more
                            // of the denoised colour layer is kept.
                            Core.addWeighted(f1, 0.9, f2, 0.1, 0.0, norm)
                            Core.multiply(norm, paperMask32, norm)
                            Core.multiply(f2, invPaper, f2)

                            Core.add(norm, f2, norm)
                            norm.convertTo(mat, CvType.CV_8U)

                            // Convertir a HSV para manipulación de color
                            val hsv = Mat()
                            Imgproc.cvtColor(mat, hsv, Imgproc.COLOR_RGB2HSV)

                            // Separar canales
                            val channels = mutableListOf<Mat>()
                            Core.split(hsv, channels)

                            // Reducir saturación
                            Core.multiply(channels[1], Scalar(0.1), channels[1])

                            // Aumentar brillo general
                            Core.multiply(channels[2], Scalar(1.2), channels[2])
                            // Brightness rises by 20 percent here, and values are capped at 255.
                            Core.min(channels[2], Scalar(255.0), channels[2])

                            Core.merge(channels, hsv)
                            Imgproc.cvtColor(hsv, mat, Imgproc.COLOR_HSV2RGB)
                            channels.forEach { it.release() }

                            // Liberar memoria
                            hsv.release()
                            blurredGray.release()
                            paperMask32.release()
                            invPaper.release()
                            grayColor2.release()
                            f1.release()
                            noShadow.release()
                            f2.release()
                            norm.release()

                            CameraActivity.sharpenImage(mat)
                            CameraActivity.applyGamma(mat, 2.7)
                            if(autoCrop) {CameraActivity.applyVignette2(mat, 1, 1)} else {CameraActivity.applyVignette2(mat, 95, 40)}
                            CameraActivity.applyGamma(mat, 0.3)

                            // Mezclar con la capa previa
                            CameraActivity.applyGamma(blendLayer, 2.7)
                            // The output is 30 percent processed image and 70 percent
                            // gamma-adjusted scan layer, and that layer is then freed.
                            Core.addWeighted(mat, 0.3, blendLayer, 0.7, 0.0, mat)
                            blendLayer.release()

                            // Contrast enhancement followed by gamma 0.6 are the last steps of
                            // FINE.
                            CameraActivity.enhanceContrast(mat)
                            CameraActivity.applyGamma(mat, 0.6)
                        }
                        else -> {
                            // Any other filter type falls back to standard document enhancement.
                            activity.enhanceDocument(mat, activity.currentDocument.isPageAligned)
                        }
                    }

                    // The Bitmap has the same width and height as the Mat, as Utils.matToBitmap
                    // requires.
                    val bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888)
                    Utils.matToBitmap(mat, bitmap)
                    mat.release()

                    // Applies the activity's transformMatrix with filtering; the unrotated bitmap
                    // is recycled once its pixels have been copied.
                    val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, activity.transformMatrix, true)
                    bitmap.recycle()

                    val (paddedBitmap, pagePoints) = activity.fitToPage(rotatedBitmap)
                    // Only the padded bitmap is passed on, together with the same FilterType, to
                    // kind 2 on the UI handler.
                    activity.uiHandler.post(MultiTaskRunnable(activity, paddedBitmap, arg2, 2))
                }
                else{
                    activity.uiHandler.post(CameraActionTask(activity, 9))
                }
            }

            2 -> {
                // Kind 2 touches views, so it is reached through uiHandler; the bitmap may be
                // null.
                val activity = target as CameraActivity
                val bitmap = arg1 as Bitmap?
                activity.scanImageView.setImageBitmap(bitmap)
                // The same FilterType drives both the colour mode and the adapter item update.
                activity.setColorMode(arg2 as FilterType)

                activity.scanAdapter.updateItem(bitmap, arg2 as FilterType)

                // Showing a scan result sets isTorchOn to false and dismisses the custom toast.
                activity.isTorchOn = false

                activity.customToast.dismissToast()
            }

            3 -> {
                val loader = target as l_2
                val callback = arg1 as InitCallback
                val executor = arg2 as ThreadPoolExecutor
                try {
                    // A null config is turned into an exception, so it takes the same failure path
                    // as any other error.
                    val config = FontProviderUtil.createEmojiConfig(loader.a)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val metadataLoader = config.b as q_2
                    // The executor is assigned while the lock object d is held.
                    synchronized(metadataLoader.d) {
                        metadataLoader.f = executor
                    }
                    (config.b as i_2).a(k_2(callback, executor))
                } catch (e: Throwable) {
                    // Any Throwable is reported to the callback, and the executor is shut down
                    // after it.
                    callback.onFailed(e)
                    executor.shutdown()
                }
            }

            4 -> {
                // Forwards the view and listener-like argument to the static method b.
                d_2.b(target as d_2, arg1 as View, arg2 as d_2.a_2)
            }

            5 -> {
                // Passes the error details and the String on to D0_2.a.
                D0_2.a(target as D0_2, arg1 as PluginErrorDetails, arg2 as String)
            }

            // Calls b on the target with a Context and an AppMetricaConfig.
            6 -> {
                (target as m1_2).b(arg1 as Context, arg2 as AppMetricaConfig)
            }

            else -> {
                // Every kind not matched above, 7 included, goes here and must carry a w0 target.
                w0.a(target as w0, arg1 as Context, arg2 as AppMetricaLibraryAdapterConfig)
            }
        }
    }
}
