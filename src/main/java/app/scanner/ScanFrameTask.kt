/*
 * Processes one captured camera frame on a worker thread. Mode 0 hands the Image to the activity's
 * processFrame and closes it. Any other mode decodes the frame into a 3-channel Mat, sharpens and
 * enlarges it, and warps the captureCorners region into an upright, possibly A4-snapped page. The
 * page is then shrunk, probed for an edge when near A4, enhanced, and posted to the UI thread as a
 * ScanTask. A frame that cannot be decoded posts resetScan instead.
 */
package app.scanner

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.media.Image
import android.os.Build
import android.os.Process
import com.landaren.scanner.CameraActivity
import kotlin.math.abs
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

class ScanFrameTask(
    private val activity: CameraActivity,
    private val image: Image,
    private val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val cameraPermissionRequest = CameraActivity.CAMERA_PERMISSION_REQUEST
                try {
                    // The finally block closes the Image even when processFrame throws, so its
                    // buffer goes back to the camera's reader.
                    activity.processFrame(image)
                } finally {
                    image.close()
                }
            }

            else -> {
                val cameraPermissionRequest = CameraActivity.CAMERA_PERMISSION_REQUEST
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
                // Converts the frame to a 3-channel Mat; an empty Mat means the conversion failed
                val inputMat: Mat = run decode@{
                    try {
                        // Format-specific decoding runs only with focus on API 31 or later; every
                        // branch inside returns, so otherwise control falls through to the plain
                        // YUV conversion below.
                        if (activity.isFocused && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            val format = image.format
                            if (format == ImageFormat.YUV_420_888) {
                                // A YUV result is kept only if it is non-empty with exactly three
                                // channels; anything else becomes an empty Mat.
                                CameraActivity.yuvImageToMat(image).also { mat ->
                                    if (!mat.empty() && mat.channels() == 3) {
                                        return@decode mat
                                    }
                                }
                                return@decode Mat()
                            } else if (format == ImageFormat.JPEG) {
                                // A JPEG image holds its compressed bytes in its first plane;
                                // BitmapFactory returns null for unreadable data.
                                val buffer = image.planes[0].buffer
                                val bytes = ByteArray(buffer.remaining())
                                buffer.get(bytes)
                                val decoded: Bitmap? =
                                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                                if (decoded != null) {
                                    val rgbaMat = Mat()
                                    try {
                                        Utils.bitmapToMat(decoded, rgbaMat)
                                        // The bitmap is no longer needed once its pixels are in
                                        // rgbaMat.
                                        decoded.recycle()
                                        val rgbMat = Mat()
                                        // bitmapToMat fills an RGBA Mat, so alpha is dropped; a
                                        // 3-channel result is copied and any other count is
                                        // rejected.
                                        if (rgbaMat.channels() == 4) {
                                            Imgproc.cvtColor(rgbaMat, rgbMat, Imgproc.COLOR_RGBA2RGB)
                                        } else if (rgbaMat.channels() == 3) {
                                            rgbaMat.copyTo(rgbMat)
                                        } else {
                                            rgbaMat.release()
                                            return@decode Mat()
                                        }
                                        rgbaMat.release()
                                        return@decode rgbMat
                                    } catch (e: Exception) {
                                        rgbaMat.release()
                                        return@decode Mat()
                                    } catch (th: Throwable) {
                                        rgbaMat.release()
                                        throw th
                                    }
                                } else {
                                    return@decode Mat()
                                }
                            } else {
                                return@decode Mat()
                            }
                        }
                        CameraActivity.yuvImageToMat(image).also { mat ->
                            if (!mat.empty() && mat.channels() == 3) {
                                return@decode mat
                            }
                        }
                        Mat()
                    } catch (e: Exception) {
                        Mat()
                    }
                }
                // The Image is closed once decoding has ended, on both the success and failure
                // paths, before the slow processing starts.
                image.close()
                // An undecoded frame can't be processed: the capture is dropped and reset brings
                // the camera preview back.
                if (inputMat.empty()) {
                    activity.uiHandler.post { activity.resetScan() }
                    return
                }
                if (activity.isProcessing) {
                    CameraActivity.applyGamma(inputMat, 1.15)
                }
                // Unsharp mask: blur with sigma 2 (kernel size derived from sigma), then 1.5 times
                // the frame minus 0.5 times the blur, so an 8-bit pixel of 100 over a blurred 80
                // becomes 150 - 40 = 110.
                val blurred = Mat()
                Imgproc.GaussianBlur(
                    inputMat,
                    blurred,
                    Size(0.0, 0.0),
                    2.0
                )
                Core.addWeighted(inputMat, 1.5, blurred, -0.5, 0.0, inputMat)
                blurred.release()
                Imgproc.resize(
                    inputMat,
                    inputMat,
                    Size(),
                    1.6,
                    1.6,
                    Imgproc.INTER_LANCZOS4
                )
                // Corners are scaled by the same 1.6 to stay on the page in the enlarged frame,
                // e.g. (100, 200) becomes (160, 320); there must be four, ordered top-left,
                // top-right, bottom-right, bottom-left to match the target rectangle.
                val scaledCorners = this.activity.captureCorners
                    .map { Point(it.x * 1.6, it.y * 1.6) }
                    .toTypedArray()
                val page = Mat()
                val sourceCorners = MatOfPoint2f(*scaledCorners)
                // The corners' bounding box is clamped to the frame and only sets the output size;
                // the source corners themselves stay unclamped.
                var minX = scaledCorners.minOf { it.x }
                if (minX < 0.0) {
                    minX = 0.0
                }
                var minY = scaledCorners.minOf { it.y }
                if (minY < 0.0) {
                    minY = 0.0
                }
                var maxX = scaledCorners.maxOf { it.x }
                val cols = inputMat.cols().toDouble()
                if (maxX > cols) {
                    maxX = cols
                }
                var maxY = scaledCorners.maxOf { it.y }
                val rows = inputMat.rows().toDouble()
                if (maxY > rows) {
                    maxY = rows
                }
                // Width and height are truncated to whole pixels, so a box from 10.4 to 810.9
                // gives a width of 800.
                var width: Double = (maxX - minX).toInt().toDouble()
                var height: Double = (maxY - minY).toInt().toDouble()
                // Long side over short side; a zero width or height gives infinity or NaN, which
                // never passes the snap test.
                val fixedRatio: Double = if (height > width) height / width else width / height
                // Snap the crop to the A4 aspect ratio when it is close to it
                if (abs(fixedRatio - 1.414) <= 0.3) {
                    // Ratios from 1.114 to 1.714 qualify: a 1000 by 700 box (ratio 1.43) becomes
                    // 989.8 by 700, while a square (ratio 1.0) is left alone.
                    if (width > height) {
                        width = height * 1.414
                    } else {
                        height = width * 1.414
                    }
                }
                val targetCorners = MatOfPoint2f(
                    *arrayOf(
                        Point(0.0, 0.0),
                        Point(width, 0.0),
                        Point(width, height),
                        Point(0.0, height)
                    )
                )
                val perspectiveTransform = Imgproc.getPerspectiveTransform(sourceCorners, targetCorners)
                Imgproc.warpPerspective(
                    inputMat,
                    page,
                    perspectiveTransform,
                    Size(width, height)
                )
                inputMat.release()
                sourceCorners.release()
                targetCorners.release()
                perspectiveTransform.release()
                // After the earlier 1.6 enlargement this 0.6 shrink leaves 0.96 of the crop box,
                // e.g. 989.8 by 700 becomes about 594 by 420.
                Imgproc.resize(
                    page,
                    page,
                    Size(),
                    0.6,
                    0.6,
                    Imgproc.INTER_AREA
                )
                // An untouched copy of the warped page, taken before probing and enhancement, goes
                // to the ScanTask.
                val orig = Mat()
                page.copyTo(orig)
                // isPageAligned reads true while the probes run and is then overwritten with their
                // result.
                this.activity.currentDocument.isPageAligned = true
                // Near-A4 pages are only accepted when one of the edge probes finds an edge
                val aligned: Boolean = try {
                    // A 594 by 420 page (ratio 1.414) is probed, while a 600 by 600 page (off by
                    // 0.414) is accepted without probing.
                    if (!(abs(
                            (if (page.height()
                                    .toDouble() / page.width().toDouble() < page.width()
                                    .toDouble() / page.height().toDouble()
                            ) page.width()
                                .toDouble() / page.height()
                                .toDouble() else page.height()
                                .toDouble() / page.width().toDouble()) - 1.414
                        ) > 0.2)
                    ) {
                        val gray = Mat()
                        Imgproc.cvtColor(page, gray, Imgproc.COLOR_BGR2GRAY)
                        val rows = gray.rows()
                        val cols = gray.cols()
                        // Four probes over the gray and colour page, two built with 0 and two with
                        // 1 as last argument, each called with a pixel offset and returning a
                        // Boolean.
                        val probes = listOf(
                            RowColumnMapper(activity, gray, page, cols, 0),
                            ReversedRowColumnMapper(activity, gray, rows, page, cols, 0),
                            RowColumnMapper(activity, gray, page, rows, 1),
                            ReversedRowColumnMapper(activity, gray, cols, page, rows, 1)
                        )
                        var found = false
                        // Each probe is tried in turn at offsets 50, 52 and so on, for at most 25
                        // steps (up to 98), stopping early at the page's shorter side; the first
                        // true ends the whole search. Here rows and cols are the gray page's
                        // sizes.
                        search@ for (probe in probes) {
                            var i = 0
                            var offset = 50
                            while (i < 25 && offset < Math.min(cols, rows)) {
                                if (probe(offset)) {
                                    found = true
                                    break@search
                                }
                                offset += 2
                                i++
                            }
                        }
                        gray.release()
                        found
                    } else {
                        true
                    }
                } catch (e: Exception) {
                    true
                }
                this.activity.currentDocument.isPageAligned = aligned
                // isEnabled selects black-and-white enhancement with vignette and BLACK_AND_WHITE
                // mode, otherwise colour enhancement and COLOR mode; both receive the alignment
                // result.
                if (this.activity.isEnabled) {
                    this.activity.enhanceBlackAndWhite(
                        page,
                        this.activity.currentDocument.isPageAligned
                    )
                    CameraActivity.applyVignette(page, 160, 40)
                    activity.setColorMode(ColorMode.BLACK_AND_WHITE)
                } else {
                    this.activity.enhanceDocument(
                        page,
                        this.activity.currentDocument.isPageAligned
                    )
                    activity.setColorMode(ColorMode.COLOR)
                }
                val pageBitmap =
                    Bitmap.createBitmap(page.cols(), page.rows(), Bitmap.Config.ARGB_8888)
                Utils.matToBitmap(page, pageBitmap)
                page.release()
                val transformedBitmap = Bitmap.createBitmap(
                    pageBitmap,
                    0,
                    0,
                    pageBitmap.width,
                    pageBitmap.height,
                    this.activity.transformMatrix,
                    true
                )
                pageBitmap.recycle()
                val (bitmap, text) = this.activity.fitToPage(transformedBitmap)
                // The result reaches the UI thread as a ScanTask in mode 0, which also receives
                // orig; orig is not released here.
                this.activity.uiHandler.post(
                    ScanTask(
                        activity,
                        orig,
                        bitmap,
                        text,
                        0
                    )
                )
            }
        }
    }
}
