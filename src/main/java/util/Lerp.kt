package util

object Lerp {
    /**
     * Moves from base by fraction of the step from start to end: interpolate(10, 0, 0.5, 0) is 5.
     */
    @JvmStatic
    fun interpolate(end: Float, start: Float, fraction: Float, base: Float): Float =
        base + (end - start) * fraction
}
