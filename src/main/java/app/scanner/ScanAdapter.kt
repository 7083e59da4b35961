/*
 * Feeds a RecyclerView of page thumbnails from items. The last position is drawn as an animated
 * slot that cannot be clicked, even when it holds a bitmap. addItem inserts a new page before that
 * last entry and moves selectedIndex to the newest page, and updateItem replaces the bitmap and
 * filter of the selected page. The four bitmap fields keep the latest bitmap passed for their
 * ColorMode. context is set in onCreateViewHolder, so dpToPx works only after a view holder has
 * been created.
 */
package app.scanner

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.landaren.scanner.R

import org.opencv.core.Mat

import kotlin.math.roundToInt

class ScanAdapter(val items: ArrayList<ScanItem>) : RecyclerView.Adapter<IconViewHolder>() {
    var blackAndWhiteBitmap: Bitmap? = null
    var colorBitmap: Bitmap? = null
    var lightBitmap: Bitmap? = null
    var grayBitmap: Bitmap? = null
    /**
     * dpToPx throws UninitializedPropertyAccessException if it is called before any view holder
     * has been created.
     */
    lateinit var context: Context
    var selectedIndex: Int = 0
    var callback: PageSelectListener? = null

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): IconViewHolder {
        context = parent.context
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_page, parent, false)
        val background = view.findViewById<View?>(R.id.page_corners)!!
        val solidBlack = Color.parseColor("#33353D")
        val insetLeft = dpToPx(0)
        val insetTop = dpToPx(0)
        val insetRight = dpToPx(0)
        val insetBottom = dpToPx(0)
        // The corner radius is 6 dp, which is 18 px at density 3.
        val radial = dpToPx(6)
        background.background =
            RoundedBackgroundDrawable(solidBlack, radial.toFloat(), insetLeft, insetTop, insetRight, insetBottom)
        background.visibility = View.VISIBLE
        return IconViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: IconViewHolder,
        position: Int
    ) {
        val view = (position + 1).toString()
        holder.label.text = view
        val animation: LottieAnimationView = holder.animation
        animation.setAnimation(R.raw.solid_shape)
        animation.repeatMode = 1
        // A repeatCount of -1 loops the animation without end, and repeatMode 1 restarts each loop
        // from the start.
        animation.repeatCount = -1
        val item: ScanItem? = items[position]
        val container: View = holder.container
        val icon: ImageView = holder.icon
        val bitmap: Bitmap? = if (item != null) item.filteredBitmap else null
        if (item !=null && bitmap != null) {
            // Portrait pages are shown rotated to landscape
            if (bitmap.width < bitmap.height) {
                val matrix: Matrix = Matrix()
                matrix.postRotate(90.0f)
                // The matrix call creates a new bitmap on every bind, with width and height
                // swapped. For example, 600x800 becomes 800x600.
                val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                icon.setImageBitmap(rotatedBitmap)
            } else {
                icon.setImageBitmap(bitmap)
            }
            if (position == items.size - 1) {
                container.visibility = View.GONE
                holder.itemView.isClickable = false
                holder.itemView.isFocusable = false
                holder.itemView.foreground = null
                animation.visibility = View.VISIBLE
                animation.playAnimation()
            } else {
                container.visibility = View.VISIBLE
                animation.visibility = View.GONE
                animation.cancelAnimation()
                holder.itemView.isClickable = true
                holder.itemView.isFocusable = true
                holder.itemView.foreground = context.getDrawable(R.drawable.page_foreground)
            }
        } else {
            container.visibility = View.GONE
            holder.itemView.isClickable = false
            holder.itemView.isFocusable = false
            holder.itemView.foreground = null
            icon.setImageResource(android.R.color.white)
            animation.visibility = View.VISIBLE
            animation.playAnimation()
        }
        // A new ItemClickListener is set on each bind, holding the position at the time of
        // binding.
        holder.itemView.setOnClickListener(ItemClickListener(this, position))
    }

    fun addItem(mat: Mat?, bitmap: Bitmap?, filter: ColorMode, info: DocumentInfo) {
        if (bitmap != null) {
            // Inserting at size - 1 keeps the last entry last. items must not be empty, since an
            // empty list gives index -1 and throws. For example, with 3 items the page goes to
            // index 2 and selectedIndex becomes 2.
            items.add(
                items.size - 1,
                ScanItem(
                    mat,
                    bitmap.copy(bitmap.config, bitmap.isMutable),
                    filter,
                    info
                )
            )
            if (filter == ColorMode.BLACK_AND_WHITE) {
                blackAndWhiteBitmap = bitmap
            }
            if (filter == ColorMode.COLOR) {
                colorBitmap = bitmap
            }
            notifyDataSetChanged()
            selectedIndex = items.size - 2
        } else {
            // Without a bitmap, the entry is appended at the end instead. selectedIndex then
            // points at the entry just before it.
            items.add(ScanItem(null, null, ColorMode.COLOR, info))
            notifyDataSetChanged()
            selectedIndex = items.size - 2
        }
    }

    fun updateItem(bitmap: Bitmap?, filter: ColorMode) {
        val item = items[selectedIndex]
        // Throws if the selected entry is null. A null bitmap clears the page image.
        item!!.filteredBitmap =  bitmap?.copy(bitmap.config, bitmap.isMutable)
        item.filter = filter
        if (filter == ColorMode.BLACK_AND_WHITE) {
            blackAndWhiteBitmap = bitmap
        }
        if (filter == ColorMode.COLOR) {
            colorBitmap = bitmap
        }
        if (filter == ColorMode.LIGHT) {
            lightBitmap = bitmap
        }
        if (filter == ColorMode.GRAY) {
            grayBitmap = bitmap
        }
        // Only the selected row is rebound.
        notifyItemChanged(selectedIndex)
    }

    /**
     * For example, 6 dp at density 2.75 is 16.5 px, which rounds to 17.
     */
    fun dpToPx(dp: Int): Int = (dp.toFloat() *
            context.resources.displayMetrics.density).roundToInt()
}
