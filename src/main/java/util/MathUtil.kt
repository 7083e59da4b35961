package util

import kotlin.math.roundToInt

object MathUtil {
    /**
     * Rounds half up to the nearest Int: 2.5 gives 3.
     */
    @JvmStatic
    fun roundToInt(value: Double): Int = value.roundToInt()
}
