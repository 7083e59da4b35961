// Stand-in for a UI library's text view with its own ellipsis; here a cut text ends in the platform's ellipsis.
package ellipsizing

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView

open class EllipsizingTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    var currentEllipsis: CharSequence = "\u2026"
        private set

    fun setEllipsis(ellipsis: CharSequence) {
        currentEllipsis = ellipsis
        ellipsize = TextUtils.TruncateAt.END
    }
}
