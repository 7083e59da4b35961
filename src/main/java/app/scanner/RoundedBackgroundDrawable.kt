/*
 * Paints one color into the area between the bounds rectangle and an inset rounded rectangle. Both
 * shapes go into a single path with even-odd fill, so the area they share stays unpainted and only
 * the band between them is filled.
 */
package app.scanner

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class RoundedBackgroundDrawable(
    color: Int,
    private val cornerRadius: Float,
    private val insetLeft: Int,
    private val insetTop: Int,
    private val insetRight: Int,
    private val insetBottom: Int
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.FILL
    }

    private val path = Path().apply {
        fillType = Path.FillType.EVEN_ODD
    }

    override fun draw(canvas: Canvas) {
        val bounds = getBounds()

        path.apply {
            // The path is rebuilt from the current bounds on each draw, so a change of bounds
            // needs no extra step.
            reset()
            addRect(
                bounds.left.toFloat(),
                bounds.top.toFloat(),
                bounds.right.toFloat(),
                bounds.bottom.toFloat(),
                Path.Direction.CW
            )

            val inner = RectF(
                (bounds.left + insetLeft).toFloat(),
                (bounds.top + insetTop).toFloat(),
                (bounds.right - insetRight).toFloat(),
                (bounds.bottom - insetBottom).toFloat()
            )
            // With all insets 0, as ScanAdapter uses, the two shapes share the same edges. Only
            // the small corner pieces outside the radius are painted.
            addRoundRect(inner, cornerRadius, cornerRadius, Path.Direction.CW)
        }

        canvas.drawPath(path, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
