/*
 * Runs one step of CameraActivity's camera, scan-list or save flow, chosen by the action code
 * given at construction; each instance is a one-shot Runnable that callers post to a handler.
 * Every branch reads and writes the activity's shared fields (detection flags, corner arrays,
 * adapters, toasts) directly and keeps no state of its own. Some branches hand work on: action 5
 * posts action 10 to the background handler, and action 6 renders pages into a PDF, inserts it
 * through MediaStore and then posts an ActivityAction with the saved Uri.
 */
package app.scanner

import android.content.ContentValues
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.pdf.PdfDocument
import android.hardware.camera2.CameraAccessException
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.actions.ActivityAction
import app.analytics.AnalyticsLogger
import com.landaren.scanner.CameraActivity
import com.landaren.scanner.R
import com.yandex.mobile.ads.common.MobileAds
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import kotlin.math.min
import org.opencv.core.Point

/**
 * Any action code outside 0 to 11 falls to the else branch and plays the white flash.
 */
class CameraActionTask(private val activity: CameraActivity, private val action: Int) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                // Sets exposureLimit to 2 and redraws every scan item before starting ads setup; a
                // CameraAccessException or IllegalStateException thrown there is swallowed, so the
                // run just ends.
                activity.exposureLimit = 2
                activity.scanAdapter.notifyDataSetChanged()
                try {
                    val listener = AdsInitListener(activity, 0)
                    MobileAds.initialize(activity, listener)
                } catch (e: CameraAccessException) {
                } catch (e: IllegalStateException) {
                }
            }
            1 -> {
                activity.setZoomRatio(1.0f)
            }
            2 -> {
                // Returns the capture button to its idle look: a ColorMatrix scaled by 1 on every
                // channel is the identity, so colors stay unchanged, and the running animator set,
                // if there is one, is cancelled before the scale is reset.
                activity.animatorSet?.cancel()
                val cm = ColorMatrix()
                cm.setScale(1f, 1f, 1f, 1f)
                activity.circleButton.colorFilter = ColorMatrixColorFilter(cm)
                activity.circleButton.scaleX = 1f
                activity.circleButton.scaleY = 1f
                activity.hasDetection = false
            }
            3 -> {
                activity.customToast.dismissToast()
                val bundle = Bundle()
                // Logs a single SCAN event whose CROP value records whether detecting was set at
                // this moment.
                if (activity.detecting) {
                    bundle.putString("CROP", "true")
                    AnalyticsLogger.getInstance().logEvent(bundle, "SCAN")
                } else {
                    bundle.putString("CROP", "false")
                    AnalyticsLogger.getInstance().logEvent(bundle, "SCAN")
                }
            }
            4 -> {
                // Scrolls to the last scan item at position items.size - 1, so the list needs at
                // least one item.
                activity.scanRecycler.smoothScrollToPosition(activity.scanAdapter.items.size - 1)
            }
            5 -> {
                // Both branches end the same way, with detection mode 0 and the animation stopped,
                // whichever autocrop icon is shown.
                activity.updateCaptureButton()
                if (!activity.detecting) {
                    activity.autocropButton.setImageResource(R.drawable.autocrop_enabled)
                    activity.autocropButton.setAlpha(220)
                    val list: Array<Point> = activity.fallbackCorners
                    activity.lastCorners = list
                    val pointFArr = arrayOfNulls<PointF>(list.size)
                    var i = 0
                    // Corners are stored at detection scale; dividing by scaleFactor maps them to
                    // view coordinates, e.g. scaleFactor 0.5 turns (200, 150) into (400, 300).
                    val scale = 1.0f / activity.scaleFactor.toFloat()
                    for (point in list) {
                        pointFArr[i] = PointF(point.x.toFloat() * scale, scale * point.y.toFloat())
                        i++
                    }
                    // The loop writes one PointF into each slot, so every entry is filled before
                    // the cast from the nullable array.
                    activity.cornerPoints = pointFArr as Array<PointF>
                    activity.isEnabled = true
                    // Action 10 runs processDetectedQuad on the background handler, so
                    // cornerPoints and isEnabled have to be set before this post.
                    activity.backgroundHandler.post(CameraActionTask(activity, 10))
                    AnalyticsLogger.getInstance().logEvent(null, "CROP_DISABLE")
                } else {
                    activity.autocropButton.setImageResource(R.drawable.autocrop_disabled)
                    activity.autocropButton.setAlpha(255)
                    AnalyticsLogger.getInstance().logEvent(null, "CROP_ENABLE")
                }
                activity.setDetectionMode(0)
                activity.stopAnimation()
            }
            6 -> {
                // Render every page except the last into a PDF and store it in Documents
                if (activity.scanAdapter.items.size <= 1) {
                    // When there is at most one scan item, the save toast shows for 2000 ms and no
                    // page is rendered.
                    activity.customToast.showToast(activity.getString(R.string.save), false, 2000, true)
                } else {
                    // Copies the history without its final entry into a new list, so the loop
                    // below works on a snapshot and not on historyList itself; a history with one
                    // entry gives an empty copy and the same toast.
                    var arrayList = ArrayList(activity.historyList.subList(0, activity.historyList.size - 1))
                    if (arrayList.isEmpty()) {
                        activity.customToast.showToast(activity.getString(R.string.save), false, 2000, true)
                    } else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            // A value of 0 is PERMISSION_GRANTED. The request returns at once, so
                            // nothing is saved now: once allowed, Save writes the PDF.
                            if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                                ActivityCompat.requestPermissions(activity, arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), activity.storagePermissionRequestCode)
                                return
                            }
                        }
                        // Every page has the same pageWidth by pageHeight size, and each bitmap is
                        // scaled and centered on it.
                        val pdfDocument = PdfDocument()
                        var pageWidth = 1377
                        var pageHeight = 1948

                        var uri: Uri? = null
                        var insert: Uri? = null
                        var outputStream: OutputStream? = null


                        try {
                            val iterator = arrayList.iterator()
                            var i = 0

                            while (iterator.hasNext()) {
                                val historyItem = iterator.next()
                                // A null filteredBitmap throws here; the catch below turns that
                                // into the failure toast, and because insert comes after the loop,
                                // nothing is inserted.
                                val createBitmap = historyItem.filteredBitmap!!
                                // Fit the page inside pageWidth by pageHeight while keeping the aspect ratio. For
                                // example, a 2754x3000 bitmap gives min(0.5, 0.649) = 0.5 and
                                // becomes 1377x1500.
                                val min = min(pageWidth.toFloat() / createBitmap.width, pageHeight.toFloat() / createBitmap.height)
                                // A factor above 1 enlarges small bitmaps: 688x974 gives
                                // min(2.001, 2.0) = 2.0.
                                val bitmap = CameraActivity.scaleBitmap(createBitmap, min)
                                // PDF page numbers start at 1, hence i + 1.
                                val startPage = pdfDocument.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i + 1).create())
                                // Centers the scaled bitmap: a 1377x1500 bitmap is drawn at (0,
                                // 224), since (1948 - 1500) / 2 = 224.
                                startPage.canvas.drawBitmap(bitmap, (pageWidth - bitmap.width) / 2.0f, (pageHeight - bitmap.height) / 2.0f, null as Paint?)
                                pdfDocument.finishPage(startPage)
                                bitmap.recycle()
                                i++
                            }

                            val contentValues = ContentValues()
                            // The display name is built from the current month, day and time to
                            // the second.
                            val pdfName = "Scan_" + SimpleDateFormat("MM-dd_HHmmss").format(Date()) + ".Pdf"
                            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, pdfName)
                            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                            // From Android Q the file goes under the Documents relative path;
                            // older versions give MediaStore an absolute path in the public
                            // Documents directory through DATA, which is why the storage
                            // permission is checked above only for them.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                contentValues.put(
                                    MediaStore.MediaColumns.RELATIVE_PATH,
                                    Environment.DIRECTORY_DOCUMENTS,
                                )
                            } else {
                                contentValues.put(
                                    MediaStore.MediaColumns.DATA,
                                    "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)}/${pdfName}"
                                )
                            }
                            // A null Uri from insert skips writing and leads to the failure toast
                            // below.
                            insert = activity.contentResolver.insert(MediaStore.Files.getContentUri("external"), contentValues)
                            uri = insert
                            if (uri != null) {
                                outputStream = activity.contentResolver.openOutputStream(uri)
                                outputStream.use { pdfDocument.writeTo(it) }
                            }
                        } catch (e8: Exception) {
                            e8.printStackTrace()
                            // Any exception clears uri, so even a file that was already inserted
                            // is reported as a failure; finally closes the PdfDocument in every
                            // case.
                            uri = null
                        } finally {
                            pdfDocument.close()
                        }
                        if (uri != null) {
                            activity.customToast.showToast(activity.getString(R.string.app_saved), false, 300, true)
                            // On success the toast shows for 300 ms while ActivityAction 4 with
                            // the new Uri is posted to the background handler after the same 300
                            // ms delay.
                            activity.backgroundHandler.postDelayed(ActivityAction(activity, 4, uri), 300)
                        } else {
                            AnalyticsLogger.getInstance().logEvent(null, "SAVE_PDF_ERROR")
                            activity.customToast.showToast(activity.getString(R.string.app_failed), false, 3000, true)
                        }
                    }

                }
            }
            7 -> {
                // Actions 7 and 8 make the same two calls; action 11 only refits, without updating
                // the transform.
                activity.fitImageToScroll()
                activity.updateImageTransform()
            }
            8 -> {
                activity.fitImageToScroll()
                activity.updateImageTransform()
            }
            9 -> {
                activity.isTorchOn = false
            }
            10 -> {
                activity.processDetectedQuad()
            }
            11 -> {
                activity.fitImageToScroll()
            }
            else -> {
                // White flash overlay over the whole window
                val view = FrameLayout(activity)
                // Fades a white layer over the whole window from alpha 0 to 0.4 over 100 ms, then
                // gives the view and activity to OverlayFadeRunnable as the end action.
                view.setBackgroundColor(Color.WHITE)
                view.setAlpha(0.0f)
                (activity.window.decorView as ViewGroup).addView(view)
                view.animate()
                    .alpha(0.4f)
                    .setDuration(100L)
                    .setInterpolator(DecelerateInterpolator())
                    .withEndAction(OverlayFadeRunnable(view, activity))
                    .start()
            }
        }
    }
}
