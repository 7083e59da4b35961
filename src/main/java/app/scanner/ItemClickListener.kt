package app.scanner

import android.view.View

/**
 * A tap on a page of the strip hands its position and bitmap to the adapter's callback. The
 * trailing slot is not a page, so a tap on it is ignored.
 */
class ItemClickListener(private val adapter: ScanAdapter, private val position: Int) :
    View.OnClickListener {
    override fun onClick(v: View) {
        if (position < adapter.items.size - 1) {
            adapter.callback?.invoke(position, adapter.items[position].filteredBitmap)
        }
    }
}
