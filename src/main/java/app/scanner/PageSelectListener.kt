package app.scanner

import android.graphics.Bitmap

import com.landaren.scanner.CameraActivity

class PageSelectListener(
    private val activity: CameraActivity
): (Int, Bitmap?) -> Unit {
    override fun invoke(item: Int, bitmap: Bitmap?) {
        // Does nothing with a single page or a null bitmap. item must be a valid historyList
        // index.
        if (activity.historyList.size > 1 && bitmap != null) {
            // The filter caches hold the results of the page shown before, not of this one.
            activity.scanAdapter.apply { colorBitmap = null; blackAndWhiteBitmap = null; lightBitmap = null; grayBitmap = null }
            activity.applyFilter(activity.historyList[item].filter)
            activity.showBitmap(
                bitmap,
                true
            )
            activity.scanAdapter.selectedIndex =
                item
        }
    }
}
