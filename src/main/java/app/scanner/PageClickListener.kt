/*
 * Handles one click for either a page dialog or a filter row; overlay decides how dialog and
 * controller are cast. Overlay 0 means a CameraActivity and a Dialog, and any other value means a
 * FilterAdapter and a FilterItem.
 */
package app.scanner

import android.app.Dialog
import android.view.View
import app.analytics.AnalyticsLogger
import com.landaren.scanner.CameraActivity

class PageClickListener(
    private val index: Int,
    private val overlay: Int,
    private val dialog: Any,
    private val controller: Any
) : View.OnClickListener {
    override fun onClick(v: View) {
        when(overlay) {
            0 -> {
                val camActivity = dialog as CameraActivity
                camActivity.historyList.removeAt(index)
                camActivity.scanAdapter.notifyItemRemoved(index)
                AnalyticsLogger.getInstance().logEvent(null, "DELETE_PAGE")
                if (camActivity.historyList.size <= 1) {
                    camActivity.updateCounter()
                    camActivity.scanAdapter.selectedIndex = 0
                    camActivity.scanAdapter.notifyDataSetChanged()
                } else {
                    // Keeps the selection in range after a delete: with 4 items left, deleting
                    // index 3 selects 2, while deleting index 1 keeps 1.
                    camActivity.scanAdapter.selectedIndex =
                        if (index >= camActivity.historyList.size - 1) index - 1 else index
                    camActivity.scanAdapter.notifyDataSetChanged()
                    camActivity.updateCounter()
                }
                (controller as Dialog).dismiss()
            }
            else -> {
                val adaptor = dialog as FilterAdapter
                val i = adaptor.selectedIndex
                adaptor.selectedIndex = index
                adaptor.notifyItemChanged(i)
                adaptor.notifyItemChanged(adaptor.selectedIndex)
                // onItemClick is called only if it is set, after both rows have been redrawn.
                adaptor.onItemClick?.invoke((controller as FilterItem).type)
            }
        }
    }
}
