/*
 * Handles a filter pick for the selected page. If a filtered bitmap is already cached, it posts
 * FilterApplyTask to the UI handler; otherwise it passes the page's originalMat to
 * MultiTaskRunnable on the executor.
 */
package app.scanner

import com.landaren.scanner.CameraActivity
import com.landaren.scanner.R

class FilterSelectCallback(private val activity: CameraActivity) : (ColorMode) -> Unit {
    override fun invoke(colorMode: ColorMode) {
        // isTorchOn acts as a busy guard here: while it is set, further picks are ignored until
        // something clears it.
        if (!activity.isTorchOn) {
            activity.isTorchOn = true

            val mat = activity.historyList[activity.scanAdapter.selectedIndex].originalMat
            activity.currentDocument = activity.historyList[activity.scanAdapter.selectedIndex].docInfo
            activity.customToast.dismissToast()
            // ORIGINAL, like any mode not listed, counts as not empty but never takes the cached
            // path, so it always goes to the executor and shows no toast.
            val isEmpty = when (colorMode) {
                ColorMode.BLACK_AND_WHITE -> activity.scanAdapter.blackAndWhiteBitmap == null
                ColorMode.COLOR -> activity.scanAdapter.colorBitmap == null
                ColorMode.LIGHT -> activity.scanAdapter.lightBitmap == null
                ColorMode.GRAY -> activity.scanAdapter.grayBitmap == null
                else -> false
            }

            // Filtered bitmap already cached: show it without reprocessing
            if (!isEmpty && colorMode != ColorMode.ORIGINAL) {
                activity.uiHandler.post(FilterApplyTask(activity, colorMode, 1))
                return
            }

            if (colorMode != ColorMode.ORIGINAL) {
                activity.customToast.showToast(
                    activity.getString(R.string.toast_applying),
                    true,
                    7000,
                    true,
                )
            }
            activity.executorService.execute(MultiTaskRunnable(mat, colorMode, activity))
        }
    }
}
