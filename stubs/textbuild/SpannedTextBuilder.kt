// Stand-in for a UI library's rich-text builder: the text with the spans of its ranges, images and actions set on it.
package textbuild

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.TextView
import binding.BindingContext
import callbacks.TextCallback
import divmodel.TextDiv
import divmodel.TextRange

class SpannedTextBuilder {
    /** Builds the spanned text; hands it to callback when there is one, and returns it. */
    fun buildText(
        context: BindingContext, view: TextView, div: TextDiv, text: String,
        ranges: List<TextRange>?, images: List<TextRange>?, actions: List<TextRange>?, callback: TextCallback?
    ): CharSequence {
        val result = SpannableStringBuilder(text)
        for (range in listOfNotNull(ranges, images, actions).flatten()) {
            val start = range.start.coerceIn(0, text.length)
            result.setSpan(range.span, start, range.end.coerceIn(start, text.length), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Clickable spans react only under a link movement method.
        if (!actions.isNullOrEmpty()) view.movementMethod = LinkMovementMethod.getInstance()
        callback?.invoke(result)
        return result
    }
}
