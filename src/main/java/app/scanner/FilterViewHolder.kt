/*
 * Holds the caption TextView and the FrameLayout whose background FilterAdapter swaps to mark the
 * selected filter, both looked up once per inflated row.
 */
package app.scanner

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.landaren.scanner.R

class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val title: TextView = itemView.findViewById(R.id.title)
    val container: FrameLayout = itemView.findViewById(R.id.filterContainer)
}
