/*
 * Handles one kind of click, chosen by an integer action fixed at construction, and reads and
 * changes state on the CameraActivity. Actions 0, 2 and 3 shrink the clicked view to 90% over 30
 * ms and hand off to an end action. Action 1 logs an analytics event, saves the image shown in
 * scanImageView, resets the scan and counts one action for the rating prompt. Action 4 calls
 * retakeScan. Any other value opens a dialog that asks whether to delete the selected page.
 */
package app.scanner

import android.Manifest
import android.app.Dialog
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import app.analytics.AnalyticsLogger
import com.landaren.scanner.CameraActivity
import com.landaren.scanner.R
import dialogs.DialogClickListener
import rating.RatingManager
import views.ViewRunnable

class CameraClickListener(activity: CameraActivity, action: Int) :
    View.OnClickListener {
    private val activity: CameraActivity =
        activity
    /**
     * Selects the branch in onClick. It is set once in init and never changes.
     */
    private val action: Int

    init {
        this.action = action
    }

    override fun onClick(v: View) {
        when (action) {
            // ClickAnimationEndAction with code 1 runs only after the 30 ms scale-down ends, so
            // the pressed look shows first.
            0 -> v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(30)
                .withEndAction(ClickAnimationEndAction(v, activity, 1))
                .start()

            // Nothing happens while isTorchOn is true. Otherwise the event is NEXT when
            // isCapturing is false and REVIEW_CLOSE when it is true. Both events carry CROP as the
            // text of detecting.
            1 -> if (!activity.isTorchOn) {
                if (!activity.isCapturing) {
                    val bundle = Bundle()
                    if (activity.detecting) {
                        bundle.putString("CROP", "true")
                        AnalyticsLogger.getInstance().logEvent(bundle, "NEXT")
                    } else {
                        bundle.putString("CROP", "false")
                        AnalyticsLogger.getInstance().logEvent(bundle, "NEXT")
                    }
                    // Only the NEXT path posts CameraActionTask with code 4. It is posted to the
                    // handler and is not run within this call.
                    activity.uiHandler.post(CameraActionTask(activity, 4))
                } else {
                    val bundle = Bundle()
                    if (activity.detecting) {
                        bundle.putString("CROP", "true")
                        AnalyticsLogger.getInstance().logEvent(bundle, "REVIEW_CLOSE")
                    } else {
                        bundle.putString("CROP", "false")
                        AnalyticsLogger.getInstance().logEvent(bundle, "REVIEW_CLOSE")
                    }
                }
                try {
                    val drawable = activity.scanImageView.getDrawable()
                    // A drawable that is not a BitmapDrawable, or no drawable, leaves
                    // previewBitmap null. Then nothing is saved or requested, but the reset below
                    // still runs.
                    val bitmapDrawable: BitmapDrawable? = drawable as? BitmapDrawable
                    activity.previewBitmap =  bitmapDrawable?.bitmap
                    if (activity.previewBitmap != null) {
                        // The storage permission is checked only below Android 10 (API 29). From Q
                        // on, the page is saved without this check.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
                                activity,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // requestPermissions returns before the user answers, so the page is
                            // saved by onRequestPermissionsResult once allowed. reset below
                            // recycles the shown bitmap, so the page waits as a copy.
                            ActivityCompat.requestPermissions(
                                activity,
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                activity.storagePermissionRequestCode
                            )
                            val page = activity.previewBitmap!!
                            activity.previewBitmap = page.copy(page.config, false)
                        } else {
                            // This throws if the selected history entry is null. Like any save
                            // error, it is caught below, and reset still runs.
                            val color =
                                activity.historyList[activity.scanAdapter.selectedIndex]!!.filter.toString()
                            // saveBitmap gets the filter of the selected entry, as text, together
                            // with the bitmap.
                            activity.saveBitmap(color, activity.previewBitmap!!)
                        }
                    }
                } catch (_: Exception) {
                    // Nothing was saved. The notice is posted so that it shows after reset below,
                    // which clears any toast.
                    activity.uiHandler.post {
                        activity.customToast.showToast(activity.getString(R.string.page_save_failed), false, 3000, true)
                    }
                }
                // The catch does not return, so this runs after both a save and a failure.
                activity.resetScan()
                val ratingManager: RatingManager = activity.ratingManager
                val prefs: SharedPreferences = ratingManager.prefs
                // action_count grows by one for each handled click until rating_requested is set.
                // For example, 2 becomes 3. apply writes to disk in the background.
                if (!prefs.getBoolean("rating_requested", false)) {
                    val count: Int = prefs.getInt("action_count", 0)
                    prefs.edit().putInt("action_count", count + 1).apply()
                }
            }

            2 -> {
                // detecting is flipped before the animation starts, so the CROP value logged by
                // the next action 1 click already follows this toggle.
                activity.detecting=!activity.detecting
                v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(30)
                    .withEndAction(ClickAnimationEndAction(v, activity, 0))
                    .start()
            }

            3 -> {
                activity.postUiUpdate()
                // postUiUpdate runs on every click. A capture starts only when the animating flag
                // is clear and resultView is not visible, so a click during an animation or over a
                // shown result starts nothing.
                if (!activity.animating.get() && activity.resultView.visibility != View.VISIBLE) {
                    activity.startCapture()
                    v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(30)
                        .withEndAction(ViewRunnable(1, v))
                        .start()
                }
            }

            4 -> if (!activity.isTorchOn) {
                activity.retakeScan()
            }

            else ->if (activity.scanAdapter.selectedIndex < (activity.historyList.size - 1)) {
                // This branch is reached for any action outside 0 to 4, and only when
                // selectedIndex is below the last history index. For example, with 4 entries, only
                // indices 0 to 2 open the dialog.
                if (!activity.isTorchOn) {
                    // The index is taken now, so the delete button acts on the page that was
                    // selected when the dialog opened.
                    val index: Int = activity.scanAdapter.selectedIndex
                    val dialog = Dialog(activity)
                    dialog.setContentView(R.layout.dialog_delete_page)
                    val window = dialog.window
                    if (window != null) {
                        window.setBackgroundDrawableResource(R.color.dialog_background)
                    }
                    // The !! calls throw if the dialog layout lacks these ids.
                    val deleteButton: Button = dialog.findViewById(R.id.dialog_delete)!!
                    deleteButton.text = activity.getString(R.string.delete)
                    val cancelButton: Button = dialog.findViewById(R.id.dialog_cancel)!!
                    cancelButton.text = activity.getString(R.string.cancel)
                    dialog.findViewById<TextView?>(R.id.dialog_message)!!.text =
                        activity.getString(R.string.delete_page_message)
                    deleteButton.setOnClickListener(
                        PageClickListener(
                            index,
                            0,
                            activity,
                            dialog
                        )
                    )
                    cancelButton.setOnClickListener(DialogClickListener(2, dialog))
                    dialog.show()
                }
            }
        }
    }
}
