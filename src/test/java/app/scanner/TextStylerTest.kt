/*
 * Robolectric tests of TextStyler's cached text and of its helpers that style a TextView:
 * hyphenation, letter spacing and max lines given Long inputs, strike-through and underline flags,
 * shadows and gradient shaders. Most tests apply a style, read back the view property it should
 * change, and then reset it to show that the change is undone. The big constant tests narrowing
 * from Long to Int, where keeping only the low 32 bits would give a small, valid-looking value.
 */
package app.scanner

import adaptive.AdaptiveMaxLinesParams
import adaptive.TextWrapperLayout
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.view.View
import android.widget.TextView
import divmodel.LineStyle
import divmodel.SizeUnit
import gradient.RelativeCenter
import gradient.RelativeRadius
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import palette.GradientColors
import shadow.ShadowParams
import storage.PreferenceStore
import widget.AdaptiveTextView

@RunWith(RobolectricTestRunner::class)
class TextStylerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val view = TextView(context)
    private val big = (1L shl 32) + 16 // toInt() would wrap to 16

    @Test
    fun loadTextReadsOnceAndCachesNull() {
        val store = PreferenceStore(context, "texts")
        val styler = TextStyler(store, "title")
        // The first load finds nothing and caches that null.
        assertNull(styler.loadText())
        store.getPreferences().edit().putString("title", "later").commit()
        // A value written straight into the preferences after the first load is not seen, because
        // the cached null is returned.
        assertNull(styler.loadText())
        // saveText updates both the cache and the store, as the fresh TextStyler reading saved
        // shows.
        styler.saveText("saved")
        assertEquals("saved", styler.loadText())
        assertEquals("saved", TextStyler(store, "title").loadText())
    }

    @Test
    fun softHyphenCountsAtPositions1To9() {
        val styler = TextStyler(null, null, null, true)
        // One TextView is reused, so each call reads the frequency that the latest
        // applyHyphenation left on it.
        fun freq(text: String) = view.also { styler.applyHyphenation(it, text) }.hyphenationFrequency
        // A soft hyphen at index 1 to 9 turns hyphenation on (frequency 1); at index 0 or 10 it
        // stays off (0).
        assertEquals(1, freq("a\u00ADb"))
        assertEquals(0, freq("\u00ADab"))
        assertEquals(1, freq("123456789\u00AD"))
        assertEquals(0, freq("1234567890\u00AD"))
    }

    @Test
    fun longsClampToInt() {
        TextStyler.setLetterSpacing(view, 16, SizeUnit.PX, 2.0)
        // The result is 2.0 divided by the Long: 2 / 16 = 0.125. With big, the Long clamps to
        // Int.MAX_VALUE instead of wrapping to 16, which would have given 0.125 again.
        assertEquals(0.125f, view.letterSpacing)
        TextStyler.setLetterSpacing(view, big, SizeUnit.PX, 2.0)
        assertEquals(2f / Int.MAX_VALUE, view.letterSpacing)
        val adaptive = AdaptiveTextView(context)
        TextStyler.applyMaxLines(adaptive, big, null)
        // Max lines clamp to Int.MAX_VALUE above the Int range and to Int.MIN_VALUE below it.
        assertEquals(Int.MAX_VALUE, adaptive.maxLines)
        TextStyler.applyMaxLines(adaptive, -big, null)
        assertEquals(Int.MIN_VALUE, adaptive.maxLines)
        TextStyler.applyMaxLines(adaptive, 3, big)
        // The second Long is clamped the same way inside the adaptive max-lines params.
        assertEquals(AdaptiveMaxLinesParams(3, Int.MAX_VALUE), adaptive.adaptiveMaxLines!!.params)
    }

    @Test
    fun lineStylesSetAndClearFlags() {
        TextStyler.applyStrikethrough(view, LineStyle.SINGLE)
        TextStyler.applyUnderline(view, LineStyle.SINGLE)
        // Both flags can be set at once; the mask ignores any other paint flags, so only these two
        // bits are compared.
        assertEquals(Paint.STRIKE_THRU_TEXT_FLAG or Paint.UNDERLINE_TEXT_FLAG, view.paintFlags and (Paint.STRIKE_THRU_TEXT_FLAG or Paint.UNDERLINE_TEXT_FLAG))
        TextStyler.applyStrikethrough(view, LineStyle.NONE)
        assertEquals(0, view.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG)
        TextStyler.applyUnderline(view, LineStyle.NONE)
        assertEquals(0, view.paintFlags and Paint.UNDERLINE_TEXT_FLAG)
    }

    @Test
    fun shadowTurnsClippingOffAndNoShadowOn() {
        // The view sits inside a TextWrapperLayout, whose clipping the shadow helper changes.
        val wrapper = TextWrapperLayout(context).apply { addView(view) }
        TextStyler.applyShadow(view, ShadowParams(1f, 2f, 3f, Color.RED))
        // A shadow can draw past the text bounds, so clipping is turned off on both the wrapper
        // and the view.
        assertFalse(wrapper.clipChildren || wrapper.clipToPadding || view.clipToOutline)
        assertEquals(3f, view.shadowRadius)
        TextStyler.applyShadow(view, null)
        // Removing the shadow restores all three clipping flags and a zero radius.
        assertTrue(wrapper.clipChildren && wrapper.clipToPadding && view.clipToOutline)
        assertEquals(0f, view.shadowRadius)
    }

    @Test
    fun gradientWaitsForLayout() {
        val styler = TextStyler(null, null, null, false)
        view.text = "gradient"
        styler.applyGradientShader(view, 45, GradientColors(intArrayOf(Color.RED, Color.BLUE)))
        // There is no shader before layout: the gradient needs the view's size, so it is applied
        // only once the view has been laid out.
        assertNull(view.paint.shader)
        layOut(view)
        assertTrue(view.paint.shader is LinearGradient)
        // The view is already laid out, so the radial shader takes effect at once and replaces the
        // linear one on the same paint.
        styler.applyTextShader(view, RelativeRadius(2), RelativeCenter(0.5f), RelativeCenter(0.5f), listOf(Color.RED, Color.BLUE))
        assertTrue(view.paint.shader is RadialGradient)
    }

    private fun layOut(v: View) {
        // EXACTLY specs force the 300 x 60 size whatever the text measures.
        v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 300, 60)
    }
}
