// Stand-in for a UI library's deferred text shaders: after the next layout, the text paint gets its linear or radial gradient.
package layoutlisteners

import android.view.View
import android.widget.TextView
import app.scanner.TextStyler
import callback.InitCallback
import com.google.android.gms.internal.measurement.v1_2
import com.google.android.gms.internal.measurement.y1_2
import listutil.ListUtils
import palette.GradientColors
import textutil.FontProviderUtil

class LinearGradientLayoutListener(
    private val view: TextView, private val angle: Long, private val gradient: GradientColors, private val styler: TextStyler
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
        v.removeOnLayoutChangeListener(this)
        view.paint.shader = FontProviderUtil.createLinearGradient(
            angle, gradient.colors, gradient.positions, TextStyler.measureTextWidth(styler, view), view.height - view.paddingBottom - view.paddingTop
        )
        view.invalidate()
    }
}

class RadialGradientLayoutListener(
    private val view: TextView, private val radius: y1_2, private val centerX: InitCallback, private val centerY: InitCallback,
    private val colors: List<Int>, private val styler: TextStyler
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
        v.removeOnLayoutChangeListener(this)
        view.paint.shader = v1_2.g(
            radius, centerX, centerY, ListUtils.toIntArray(colors), TextStyler.measureTextWidth(styler, view), view.height - view.paddingBottom - view.paddingTop
        )
        view.invalidate()
    }
}
