/*
 * Gathers unrelated helpers behind four constructors, and each constructor fills the untyped host,
 * owner, value and shown fields differently. Each instance method therefore works only on an
 * object built by the matching constructor; on any other it fails a cast. A PreferenceStore plus
 * key gives a cached string read and write. A ViewBinder, config and SpannedTextBuilder serve the
 * text-binding methods. A CameraActivity gets a main-thread Handler for an overlay toast attached
 * to the decor view. A BackgroundWorker gets atomic references sized by a flag. The companion
 * object holds stateless TextView styling functions for gradients, line limits, decorations,
 * alignment, colour and shadows.
 */
package app.scanner

import adaptive.AdaptiveMaxLines
import adaptive.AdaptiveMaxLinesParams
import adaptive.AdaptiveMaxLinesPreDrawListener
import adaptive.TextWrapperLayout
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import binder.ViewBinder
import binding.AttachStateListener
import binding.BindingContext
import callback.InitCallback
import callbacks.TextCallback
import checks.StringChecks
import com.airbnb.lottie.LottieAnimationView
import com.landaren.scanner.CameraActivity
import com.landaren.scanner.R
import com.google.android.gms.internal.measurement.b2_2
import com.google.android.gms.internal.measurement.v1_2
import com.google.android.gms.internal.measurement.y1_2
import compat.InsetsCompat
import config.BinderConfig
import divmodel.FixedGradientCenter
import divmodel.FixedGradientRadius
import divmodel.GradientCenter
import divmodel.GradientRadius
import divmodel.HorizontalAlignment
import divmodel.LineStyle
import divmodel.RadiusKind
import divmodel.RelativeGradientCenter
import divmodel.RelativeGradientRadius
import divmodel.SizeUnit
import divmodel.TextDiv
import divmodel.TextShadow
import divmodel.VerticalAlignment
import ellipsizing.EllipsizingTextView
import expression.ValueResolver
import gradient.FixedCenter
import gradient.FixedRadius
import gradient.RelativeCenter
import gradient.RelativeRadius
import insets.ToastInsetsListener
import java.util.concurrent.atomic.AtomicMarkableReference
import java.util.concurrent.atomic.AtomicReference
import keys.KeysMap
import layoutlisteners.LinearGradientLayoutListener
import layoutlisteners.RadialGradientLayoutListener
import listutil.ListUtils
import palette.GradientColors
import shadow.ShadowParams
import storage.PreferenceStore
import styling.ViewStyleUtils
import textbuild.SpannedTextBuilder
import textutil.FontProviderUtil
import widget.AdaptiveTextView
import worker.BackgroundWorker

class TextStyler {
    /**
     * Depending on the constructor, this holds the PreferenceStore, the SpannedTextBuilder, a
     * main-looper Handler or the BackgroundWorker, and each method casts it to the type it
     * expects.
     */
    val host: Any?
    val owner: Any?
    var value: Any? = null
    /**
     * Its meaning depends on the mode: the hyphenation switch in text-binding mode, toast-attached
     * in toast mode, already-read in preference mode, and the maxSize flag in worker mode.
     */
    var shown = false

    /**
     * Preference mode: owner is the preference key and must not be empty, and value caches the
     * string that loadText and saveText share.
     */
    constructor(h: PreferenceStore, owner: String) {
        this.host = h
        StringChecks.requireNotEmpty(owner)
        this.owner = owner
    }

    /**
     * Text-binding mode: the ViewBinder goes into owner, the BinderConfig into value and the
     * SpannedTextBuilder into host. The text methods cast host to that builder, and reuse lands in
     * shown, which applyHyphenation reads.
     */
    constructor(h: ViewBinder?, v: BinderConfig?, r: SpannedTextBuilder?, reuse: Boolean) {
        this.owner = h
        this.value = v
        this.host = r
        this.shown = reuse
    }

    /**
     * Toast mode: a Handler on the main looper posts and cancels the delayed dismissal, and value
     * holds the toast view while it exists.
     */
    constructor(host: CameraActivity) {
        this.owner = host
        this.host = Handler(Looper.getMainLooper())
    }

    /**
     * Worker mode: owner starts as an unmarked AtomicMarkableReference to a KeysMap built with
     * 8192 when maxSize is true and 1024 otherwise, and value starts as an AtomicReference holding
     * null.
     */
    constructor(host: BackgroundWorker, maxSize: Boolean) {
        this.host = host
        value = AtomicReference<Any?>(null)
        this.shown = maxSize
        val keys = KeysMap(if (maxSize) 8192 else 1024)
        owner = AtomicMarkableReference(keys, false)
    }

    fun applyHyphenation(view: TextView, text: String) {
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= 26) {
            val currentFrequency = view.hyphenationFrequency
            var frequency = 0
            // Hyphenation is enabled only when a soft hyphen appears near the start of the text
            if (shown && TextUtils.indexOf(text, '\u00AD', 0, minOf(text.length, 10)) > 0) {
                frequency = 1
            }
            if (currentFrequency != frequency) {
                view.hyphenationFrequency = frequency
            }
        }
    }

    /**
     * When b2_2.o(view) holds and no layout is pending, the linear shader is built at once from
     * the measured text width and content height. Otherwise a LinearGradientLayoutListener is
     * added to build it after layout, because the sizes are not settled before then.
     */
    fun applyGradientShader(view: TextView, angle: Long, gradient: GradientColors) {
        when {
            b2_2.o(view) && !view.isLayoutRequested -> {
                val paint = view.paint
                val width = measureTextWidth(this, view)
                // Content height excludes vertical padding: a height of 100 with padding of 10 on
                // top and 8 at the bottom gives 82.
                val height = view.height - view.paddingBottom - view.paddingTop
                paint.shader = FontProviderUtil.createLinearGradient(angle, gradient.colors, gradient.positions, width, height)
            }
            else -> view.addOnLayoutChangeListener(LinearGradientLayoutListener(view, angle, gradient, this))
        }
    }

    fun applyFormattedText(view: TextView, context: BindingContext, div: TextDiv) {
        // The evaluated text is cast to String, so an expression that resolves to another type
        // throws ClassCastException. Ranges, images, actions and the callback are all passed as
        // null.
        view.text = (host as SpannedTextBuilder).buildText(context, view, div, div.text.evaluate(context.resolver) as String, null, null, null, null)
    }

    /**
     * Radial counterpart of applyGradientShader with the same deferral rule, inverted in form. If
     * the view cannot be measured yet, a RadialGradientLayoutListener waits for layout. Otherwise
     * v1_2.g builds the shader now, with the colour list converted to an IntArray and the same
     * width and height rules.
     */
    fun applyTextShader(view: TextView, radius: y1_2, centerX: InitCallback, centerY: InitCallback, colors: List<Int>) {
        when {
            !b2_2.o(view) || view.isLayoutRequested -> view.addOnLayoutChangeListener(RadialGradientLayoutListener(view, radius, centerX, centerY, colors, this))
            else -> {
                val paint = view.paint
                paint.shader = v1_2.g(radius, centerX, centerY, ListUtils.toIntArray(colors), measureTextWidth(this, view), (view.height - view.paddingBottom - view.paddingTop))
            }
        }
    }

    fun applyEllipsis(view: EllipsizingTextView, context: BindingContext, div: TextDiv) {
        val ellipsis = div.ellipsis
        // With no ellipsis in the div, the view falls back to the single U+2026 character.
        // Otherwise the ellipsis text, ranges, images and actions are built through the
        // SpannedTextBuilder, and a TextCallback made with 23 and the view receives the result.
        if (ellipsis == null) {
            view.setEllipsis("\u2026")
            return
        }
        val callback = TextCallback(23, view)
        (host as SpannedTextBuilder).buildText(context, view, div, ellipsis.text.evaluate(context.resolver) as String, ellipsis.ranges, ellipsis.images, ellipsis.actions, callback)
    }

    fun applyTextWithCallback(view: TextView, context: BindingContext, div: TextDiv) {
        // Same build as applyFormattedText, but it passes the div's ranges, images and actions and
        // a TextCallback made with 24. The return value is not assigned here, so the view is
        // updated only through that callback.
        val callback = TextCallback(24, view)
        (host as SpannedTextBuilder).buildText(context, view, div, div.text.evaluate(context.resolver) as String, div.ranges, div.images, div.actions, callback)
    }

    /**
     * Removes the toast view from its parent if it has one, then cancels every pending Handler
     * message, including the posted dismissal, and clears value and shown. Exceptions are
     * swallowed, so calling it when nothing is shown does nothing harmful.
     */
    fun dismissToast() {
        try {
            val view = value as View?
            if (view != null) {
                val parent = view.parent
                val group = parent as? ViewGroup
                group?.removeView(value as View)
                (host as Handler).removeCallbacksAndMessages(null)
            }
            value = null
            shown = false
        } catch (e: Exception) { }
    }

    /**
     * Replaces any visible toast with a new one and posts a ToastDismissTask after delay
     * milliseconds. The steps are: inflate scan_save_toast without a parent, fill the title, show
     * or hide the Lottie view, then attach it centred on the decor view. It needs the
     * CameraActivity constructor, since owner and host are cast to CameraActivity and Handler.
     */
    fun showToast(message: String, showAnimation: Boolean, delay: Long, isColor: Boolean) {
        if (shown) {
            dismissToast()
        }
        val activity = owner as CameraActivity
        val inflater = LayoutInflater.from(activity)
        val view: View? = inflater.inflate(R.layout.scan_save_toast, null)
        value = view
        // If inflation yields null, value is already null and shown is false, so nothing is
        // attached or scheduled.
        if (view == null) {
            return
        }
        val title: TextView? = view.findViewById(R.id.text_view_title)
        title?.text = message
        if (message.isEmpty() && title != null) {
            title.text = " "
        }
        val current = value as View?
        val animatedView: View? = current?.findViewById<LottieAnimationView>(R.id.animatedView)
        if (showAnimation) {
            animatedView?.visibility = View.VISIBLE
        } else {
            animatedView?.visibility = View.GONE
        }
        val window = activity.window
        val decorView: View? = window?.decorView
        val group = decorView as? ViewGroup
        // Returning here leaves value pointing at a view that was never attached while shown stays
        // false, so the next showToast skips dismissToast and simply overwrites value.
        if (group == null) {
            return
        }
        // The margins are converted from dp to pixels using the display density. At density 2.0
        // the 32 dp bottom margin becomes 64 px and the 40 dp top margin 80 px, while the start
        // margin stays 0.
        val startMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 0f, activity.resources.displayMetrics
        ).toInt()
        val bottomMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 32f, activity.resources.displayMetrics
        ).toInt()
        val topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 40f, activity.resources.displayMetrics
        ).toInt()
        val toastView = value as View?
        if (toastView != null) {
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.CENTER
            params.marginStart = startMargin
            params.bottomMargin = bottomMargin
            params.topMargin = topMargin
            // The insets listener is installed before the view is added, so it is in place when
            // insets are first dispatched to the toast.
            InsetsCompat.setInsetsListener(value as View, ToastInsetsListener(5))
            toastView.layoutParams = params
        }
        // shown becomes true only once the view is attached. The dismissal task receives this
        // instance and isColor, and it is cancelled early if dismissToast runs first.
        group.addView(value as View?)
        shown = true
        (host as Handler).postDelayed(ToastDismissTask(this, isColor, 0), delay)
    }

    /**
     * Reads the preference only once. The first call fetches the string stored under the owner
     * key, or null when it is absent, and sets shown. Later calls return the cached value even if
     * the stored preference is changed elsewhere. saveText keeps this cache in step.
     */
    fun loadText(): String? {
        if (!shown) {
            shown = true
            value = (host as PreferenceStore).getPreferences().getString(owner as String, null)
        }
        return value as String?
    }

    /**
     * Writes asynchronously through apply() but updates the cached value at once, so loadText sees
     * it immediately. Passing null removes the key from SharedPreferences.
     */
    fun saveText(text: String?) {
        (host as PreferenceStore).getPreferences().edit().apply {
            putString(owner as String, text)
            apply()
        }
        value = text
    }

    companion object {

        /**
         * Width used for shaders: the smaller of the content width (view width minus horizontal
         * padding) and the measured width of the whole text. With a width of 300, padding of 16 on
         * each side and text measuring 200, the result is 200; text measuring 400 gives 268. The
         * textStyler argument is not read.
         */
        @JvmStatic
        fun measureTextWidth(textStyler: TextStyler, view: TextView): Int {
            return minOf(view.width - view.paddingRight - view.paddingLeft, view.paint.measureText(view.text.toString()).toInt())
        }

        @JvmStatic
        fun setLetterSpacing(view: TextView, fontSize: Long, unit: SizeUnit, letterSpacing: Double) {
            // Clamp the size to the Int range
            val fitsInt = (fontSize shr 31) == 0L || (fontSize shr 31) == -1L
            // A right shift by 31 leaves 0 or -1 exactly when the Long fits in an Int. For
            // example, 3000000000 shr 31 is 1, so the size becomes Int.MAX_VALUE.
            val size = if (fitsInt) fontSize.toInt() else if (fontSize > 0) Int.MAX_VALUE else Int.MIN_VALUE
            ViewStyleUtils.applyFontSize(view, size, unit)
            // TextView letter spacing is measured in ems, so the given spacing is divided by the
            // clamped font size: 1.6 at size 16 gives 0.1.
            val px = letterSpacing.toFloat() / size
            view.letterSpacing = px
        }

        /**
         * Any AdaptiveMaxLines already on the view is detached and its attach listener removed
         * first, so listeners do not accumulate across rebinds. With both limits set, a fresh
         * AdaptiveMaxLines is installed. With only maxLines, a plain clamped maxLines is set. With
         * neither, the view gets Int.MAX_VALUE, which means no limit.
         */
        @JvmStatic
        fun applyMaxLines(view: AdaptiveTextView, maxLines: Long?, minHiddenLines: Long?) {
            val current = view.adaptiveMaxLines
            if (current != null) {
                val listener = current.attachStateListener
                if (listener != null) {
                    current.textView.removeOnAttachStateChangeListener(listener)
                }
                current.attachStateListener = null
                current.detach()
            }
            when {
                maxLines != null && minHiddenLines != null -> {
                    val adaptive = AdaptiveMaxLines(view)
                    // Both values are clamped to the Int range
                    val max = if ((maxLines shr 31) == 0L || (maxLines shr 31) == -1L) maxLines.toInt() else if (maxLines > 0) Int.MAX_VALUE else Int.MIN_VALUE
                    val minHidden = if ((minHiddenLines shr 31) == 0L || (minHiddenLines shr 31) == -1L) minHiddenLines.toInt() else if (minHiddenLines > 0) Int.MAX_VALUE else Int.MIN_VALUE
                    val params = AdaptiveMaxLinesParams(max, minHidden)
                    // Each listener is created only when its slot is still null. The pre-draw
                    // listener is added only while the view is attached, and the attach-state
                    // listener made with 5 is added regardless.
                    if (adaptive.params != params) {
                        adaptive.params = params
                        if (view.isAttachedToWindow && adaptive.preDrawListener == null) {
                            val preDrawListener = AdaptiveMaxLinesPreDrawListener(adaptive)
                            view.viewTreeObserver.addOnPreDrawListener(preDrawListener)
                            adaptive.preDrawListener = preDrawListener
                        }
                        if (adaptive.attachStateListener == null) {
                            val attachListener = AttachStateListener(5, adaptive)
                            view.addOnAttachStateChangeListener(attachListener)
                            adaptive.attachStateListener = attachListener
                        }
                    }
                    view.adaptiveMaxLines = adaptive
                }
                maxLines != null -> {
                    val lines = if ((maxLines shr 31) == 0L || (maxLines shr 31) == -1L) maxLines.toInt() else if (maxLines > 0) Int.MAX_VALUE else Int.MIN_VALUE
                    view.maxLines = lines
                }
                else -> view.maxLines = Int.MAX_VALUE
            }
        }

        /**
         * Matches on the ordinal: 0 clears and 1 sets the strike-through paint flag, leaving every
         * other flag intact, and any other ordinal changes nothing.
         */
        @JvmStatic
        fun applyStrikethrough(view: TextView, style: LineStyle) {
            when (style.ordinal) {
                0 -> view.paintFlags = view.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                1 -> view.paintFlags = view.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }
        }

        @JvmStatic
        fun applyTextAlignment(view: TextView, horizontal: HorizontalAlignment, vertical: VerticalAlignment) {
            val gravity = ViewStyleUtils.toGravity(horizontal, vertical)
            view.gravity = gravity
            // These are View text-alignment constants: ordinal 1 maps to 4 (CENTER), ordinals 2
            // and 4 to 6 (VIEW_END), and every other ordinal to 5 (VIEW_START).
            val alignment = when (horizontal.ordinal) {
                1 -> 4
                2, 4 -> 6
                else -> 5
            }
            view.textAlignment = alignment
        }

        /**
         * Builds a two-entry state list in which focused views use focusedColor, or color when
         * that is null. The empty state set must come last because the first matching entry wins
         * and an empty set matches every state.
         */
        @JvmStatic
        fun applyTextColor(view: TextView, color: Int, focusedColor: Int?) {
            val states = arrayOf(
                intArrayOf(android.R.attr.state_focused),
                intArrayOf()
            )
            val colors = intArrayOf(
                focusedColor ?: color, color
            )
            view.setTextColor(ColorStateList(states, colors))
        }

        /**
         * A null shadow clears the shadow layer and turns clipping back on, for both the view and
         * a TextWrapperLayout parent. A real shadow turns that clipping off so that a blurred or
         * offset shadow drawn past the view's bounds is not cut off.
         */
        @JvmStatic
        fun applyShadow(view: TextView, shadow: ShadowParams?) {
            if (shadow == null) {
                val parent = view.parent
                val container = parent as? TextWrapperLayout
                if (container != null) {
                    container.setClipChildren(true)
                    container.setClipToPadding(true)
                }
                view.clipToOutline = true
                view.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
                return
            }
            val parent = view.parent
            val container = parent as? TextWrapperLayout
            if (container != null) {
                container.setClipChildren(false)
                container.setClipToPadding(false)
            }
            view.clipToOutline = false
            val x = shadow.offsetX
            val y = shadow.offsetY
            view.setShadowLayer(shadow.radius, x, y, shadow.color)
        }

        @JvmStatic
        fun applyUnderline(view: TextView, style: LineStyle) {
            when (style.ordinal) {
                0 -> view.paintFlags = view.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                1 -> view.paintFlags = view.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            }
        }

        /**
         * Blur is converted from dp, and the offsets from their dimensions, to pixels. Paint
         * merges colour and alpha: setting alpha keeps the colour's RGB and replaces its alpha
         * with the shadow alpha times the text colour's alpha byte. For example, 0.5 with an
         * opaque text colour (255) gives 127.
         */
        @JvmStatic
        fun createShadow(shadow: TextShadow, resolver: ValueResolver, dv: DisplayMetrics?, textColor: Int): ShadowParams {
            val blur = ViewStyleUtils.dpToPx(shadow.blur.evaluate(resolver) as Number, dv)
            val x = ViewStyleUtils.dimensionToPx(shadow.offset.x, dv, resolver)
            val y = ViewStyleUtils.dimensionToPx(shadow.offset.y, dv, resolver)
            val paint = Paint().apply {
                color = (shadow.color.evaluate(resolver) as Number).toInt()
                // The shadow alpha is scaled by the alpha of the text color
                alpha = ((shadow.alpha.evaluate(resolver) as Number).toDouble() * (textColor ushr 24)).toInt()
            }
            return ShadowParams(x, y, blur, paint.color)
        }

        /**
         * Turns a gradient centre into the InitCallback that applyTextShader takes. A fixed centre
         * is converted from dp to pixels, a relative centre keeps its number as a float, and any
         * other subtype throws NoWhenBranchMatchedException.
         */
        @JvmStatic
        fun createCorners(center: GradientCenter, dv: DisplayMetrics?, resolver: ValueResolver): InitCallback {
            when (center) {
                is FixedGradientCenter -> return FixedCenter(ViewStyleUtils.dpToPx(center.value.value.evaluate(resolver) as Number, dv))
                is RelativeGradientCenter -> return RelativeCenter((center.value.value.evaluate(resolver) as Number).toDouble().toFloat())
                else -> throw NoWhenBranchMatchedException()
            }
        }

        /**
         * Produces the y1_2 radius for applyTextShader. A fixed radius is converted from dp to
         * pixels, and a relative radius maps RadiusKind ordinals 0 to 3 onto 1 to 4. Any other
         * subtype or ordinal throws NoWhenBranchMatchedException.
         */
        @JvmStatic
        fun createStroke(radius: GradientRadius, dv: DisplayMetrics?, resolver: ValueResolver): y1_2 {
            when (radius) {
                is FixedGradientRadius -> return FixedRadius(ViewStyleUtils.dpToPx(radius.value.value.evaluate(resolver) as Number, dv))
                is RelativeGradientRadius -> {
                    return RelativeRadius(
                        when ((radius.value.value.evaluate(resolver) as RadiusKind).ordinal) {
                            0 -> 1
                            1 -> 2
                            2 -> 3
                            3 -> 4
                            else -> throw NoWhenBranchMatchedException()
                        }
                    )
                }
                else -> throw NoWhenBranchMatchedException()
            }
        }
    }
}
