/*
 * Binds a list of FilterItem captions into RecyclerView rows, drawing the row at selectedIndex
 * with the selected background and white text, and every other row with the unselected background
 * and grey text. A tap reports the row's FilterType through onItemClick. The adapter never changes
 * selectedIndex itself, so the caller must update it and rebind for the highlight to move.
 */
package app.scanner

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.landaren.scanner.R

class FilterAdapter(
    val items: List<FilterItem>
) : RecyclerView.Adapter<FilterViewHolder>() {

    var selectedIndex: Int = 0
    lateinit var context: Context
    var onItemClick: ((FilterType) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        // onBindViewHolder reads this lateinit context, so it relies on at least one holder having
        // been created first.
        context = parent.context
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.camera_filter_view, parent, false)
        return FilterViewHolder(itemView)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.caption
        if (position == selectedIndex) {
            holder.container.background = context.getDrawable(R.drawable.selected_filter_bg)
            holder.title.setTextColor(Color.parseColor("#FFFFFF"))
        } else {
            holder.container.background = context.getDrawable(R.drawable.unselected_filter_bg)
            holder.title.setTextColor(Color.parseColor("#808080"))
        }
        holder.itemView.setOnClickListener {
            onItemClick?.invoke(item.type)
        }
    }
}
