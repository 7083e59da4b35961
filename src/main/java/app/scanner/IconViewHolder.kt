/*
 * Caches four child views of an inflated item: a static icon, a Lottie animation view, a text
 * label and the FrameLayout container. The lookups run once when the holder is built, on the view
 * passed to the RecyclerView.ViewHolder constructor.
 */
package app.scanner

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.landaren.scanner.R

class IconViewHolder(iconView: View) : RecyclerView.ViewHolder(iconView) {
    val icon: ImageView = itemView.findViewById(R.id.icon)
    val animation: LottieAnimationView = itemView.findViewById(R.id.animatedView)
    val label: TextView = itemView.findViewById(R.id.label)
    val container: FrameLayout = itemView.findViewById(R.id.item_type)
}
