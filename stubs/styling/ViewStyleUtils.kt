// Stand-in for a UI library's style helpers: size units to pixels, font size, and alignment to gravity.
package styling

import android.content.res.Resources
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import divmodel.Dimension
import divmodel.HorizontalAlignment
import divmodel.SizeUnit
import divmodel.VerticalAlignment
import expression.ValueResolver

/**
 * Converts DP, SP and PX sizes to pixels via TypedValue, using system metrics when none are given,
 * sets text size, and ORs both alignments into one gravity, baseline as top.
 */
object ViewStyleUtils {
    private fun complexUnit(unit: SizeUnit) = when (unit) {
        SizeUnit.DP -> TypedValue.COMPLEX_UNIT_DIP
        SizeUnit.SP -> TypedValue.COMPLEX_UNIT_SP
        SizeUnit.PX -> TypedValue.COMPLEX_UNIT_PX
    }

    @JvmStatic
    fun applyFontSize(view: TextView, size: Int, unit: SizeUnit) = view.setTextSize(complexUnit(unit), size.toFloat())

    /** dp to pixels with metrics, or the system's when null. */
    @JvmStatic
    fun dpToPx(dp: Number, metrics: DisplayMetrics?): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), metrics ?: Resources.getSystem().displayMetrics)

    @JvmStatic
    fun dimensionToPx(dimension: Dimension, metrics: DisplayMetrics?, resolver: ValueResolver): Float =
        TypedValue.applyDimension(
            complexUnit(dimension.unit),
            (dimension.value.evaluate(resolver) as Number).toFloat(),
            metrics ?: Resources.getSystem().displayMetrics
        )

    @JvmStatic
    fun toGravity(horizontal: HorizontalAlignment, vertical: VerticalAlignment): Int {
        val h = when (horizontal) {
            HorizontalAlignment.LEFT -> Gravity.LEFT
            HorizontalAlignment.CENTER -> Gravity.CENTER_HORIZONTAL
            HorizontalAlignment.RIGHT -> Gravity.RIGHT
            HorizontalAlignment.START -> Gravity.START
            HorizontalAlignment.END -> Gravity.END
        }
        val v = when (vertical) {
            VerticalAlignment.TOP, VerticalAlignment.BASELINE -> Gravity.TOP
            VerticalAlignment.CENTER -> Gravity.CENTER_VERTICAL
            VerticalAlignment.BOTTOM -> Gravity.BOTTOM
        }
        return h or v
    }
}
