// Stand-in for a UI library's adaptive max lines: a text is cut to maxLines only when at least minHiddenLines more would be hidden.
package adaptive

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.TextView

data class AdaptiveMaxLinesParams(val maxLines: Int, val minHiddenLines: Int)

class AdaptiveMaxLines(val textView: TextView) {
    var params: AdaptiveMaxLinesParams? = null
    var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null
    var attachStateListener: View.OnAttachStateChangeListener? = null

    fun attach() {
        if (preDrawListener == null) {
            preDrawListener = AdaptiveMaxLinesPreDrawListener(this).also { textView.viewTreeObserver.addOnPreDrawListener(it) }
        }
    }

    fun detach() {
        preDrawListener?.let { textView.viewTreeObserver.removeOnPreDrawListener(it) }
        preDrawListener = null
    }
}

/** Before the next draw, picks the line limit from the laid-out line count, once per attach. */
class AdaptiveMaxLinesPreDrawListener(private val adaptive: AdaptiveMaxLines) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        val params = adaptive.params ?: return true
        val view = adaptive.textView
        adaptive.detach()
        val lines = if (view.lineCount <= params.maxLines + params.minHiddenLines) Int.MAX_VALUE else params.maxLines
        if (view.maxLines == lines) return true
        view.maxLines = lines
        return false
    }
}

class TextWrapperLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
