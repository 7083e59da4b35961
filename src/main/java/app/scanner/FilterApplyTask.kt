/*
 * Applies a chosen ColorMode to CameraActivity on whatever thread runs the task. Action 0 only
 * moves the filter list's highlight. Any other action applies the filter, shows the matching
 * cached bitmap and clears the busy flag that FilterSelectCallback sets.
 */
package app.scanner

import com.landaren.scanner.CameraActivity

class FilterApplyTask(
    private val activity: CameraActivity,
    private val type: ColorMode,
    private val action: Int
) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                val adapter = activity.filterAdapter
                // Nothing changes when no item has this type (index -1) or when it is already
                // selected; otherwise both the old row and the new row are redrawn.
                val index = adapter.items.indexOfFirst { it.type == type }
                if (index != -1 && index != adapter.selectedIndex) {
                    val old = adapter.selectedIndex
                    adapter.selectedIndex = index
                    adapter.notifyItemChanged(old)
                    adapter.notifyItemChanged(adapter.selectedIndex)
                }
            }
            else -> {
                activity.applyFilter(type)
                // Only the four cached modes swap the displayed image and store it in the adapter;
                // ORIGINAL and any other mode stop after applyFilter.
                if (type == ColorMode.BLACK_AND_WHITE) {
                    activity.scanImageView.setImageBitmap(activity.scanAdapter.blackAndWhiteBitmap)
                    activity.scanAdapter.updateItem(
                        activity.scanAdapter.blackAndWhiteBitmap,
                        type
                    )
                }

                if (type == ColorMode.COLOR) {
                    activity.scanImageView.setImageBitmap(activity.scanAdapter.colorBitmap)
                    activity.scanAdapter.updateItem(activity.scanAdapter.colorBitmap, type)
                }
                if (type == ColorMode.LIGHT) {
                    activity.scanImageView.setImageBitmap(activity.scanAdapter.lightBitmap)
                    activity.scanAdapter.updateItem(activity.scanAdapter.lightBitmap, type)
                }
                if (type == ColorMode.GRAY) {
                    activity.scanImageView.setImageBitmap(activity.scanAdapter.grayBitmap)
                    activity.scanAdapter.updateItem(activity.scanAdapter.grayBitmap, type)
                }
                // Clearing isTorchOn lets FilterSelectCallback accept the next pick, and the
                // applying toast it may have shown is dismissed.
                activity.isTorchOn = false
                activity.customToast.dismissToast()

            }
        }
    }
}
