// Stand-in for a UI library's text shader helper: a linear gradient at an angle across the text box.
package textutil

import android.graphics.LinearGradient
import android.graphics.Shader
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

object FontProviderUtil {
    /** angle in degrees: 0 runs left to right, 90 bottom to top; the ends touch the box's corners. */
    @JvmStatic
    fun createLinearGradient(angle: Long, colors: IntArray, positions: FloatArray?, width: Int, height: Int): LinearGradient {
        val rad = Math.toRadians(angle.toDouble())
        val dx = cos(rad).toFloat()
        val dy = -sin(rad).toFloat()
        val half = abs(width / 2f * dx) + abs(height / 2f * dy)
        val cx = width / 2f
        val cy = height / 2f
        return LinearGradient(cx - dx * half, cy - dy * half, cx + dx * half, cy + dy * half, colors, positions, Shader.TileMode.CLAMP)
    }
}
