// Stand-in for a UI library's radial gradient geometry: a centre fixed in pixels or relative to the size, and a radius fixed or relative to the box.
package gradient

import callback.InitCallback
import com.google.android.gms.internal.measurement.y1_2
import kotlin.math.hypot

class FixedCenter(val px: Float) : InitCallback()

class RelativeCenter(val fraction: Float) : InitCallback()

class FixedRadius(val px: Float) : y1_2() {
    override fun resolve(centerX: Float, centerY: Float, width: Int, height: Int) = px
}

/** kind: 1 nearest corner, 2 farthest corner, 3 nearest side, 4 farthest side. */
class RelativeRadius(val kind: Int) : y1_2() {
    override fun resolve(centerX: Float, centerY: Float, width: Int, height: Int): Float {
        val dx = listOf(centerX, width - centerX)
        val dy = listOf(centerY, height - centerY)
        return when (kind) {
            1 -> dx.minOf { x -> dy.minOf { y -> hypot(x, y) } }
            2 -> dx.maxOf { x -> dy.maxOf { y -> hypot(x, y) } }
            3 -> minOf(dx.min(), dy.min())
            else -> maxOf(dx.max(), dy.max())
        }
    }
}
