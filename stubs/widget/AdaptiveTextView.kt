// Stand-in for a UI library's text view that carries an adaptive max lines controller.
package widget

import adaptive.AdaptiveMaxLines
import android.content.Context
import android.util.AttributeSet
import ellipsizing.EllipsizingTextView

class AdaptiveTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : EllipsizingTextView(context, attrs) {
    var adaptiveMaxLines: AdaptiveMaxLines? = null
}
