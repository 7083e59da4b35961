// Stand-in for a UI library's text callback: it takes a built text into its view.
package callbacks

import android.widget.TextView
import ellipsizing.EllipsizingTextView

/** Kind 23 makes the text the view's ellipsis; kind 24 makes it the view's text. */
class TextCallback(val kind: Int, private val view: TextView) {
    operator fun invoke(text: CharSequence) {
        when (kind) {
            23 -> (view as EllipsizingTextView).setEllipsis(text)
            24 -> view.text = text
        }
    }
}
