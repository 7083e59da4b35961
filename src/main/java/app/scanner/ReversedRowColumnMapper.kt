/*
 * Predicate over a Mat that walks rows or columns from the far end. Index i maps to position - 1 -
 * i, so with position 10, index 0 tests row 9. Id 0 tests a row and any other id a column, each
 * through hasDarkEdgePixels with the fixed arguments 80.0 and 100.
 */
package app.scanner

import com.landaren.scanner.CameraActivity

import org.opencv.core.Mat

import util.MathUtil

class ReversedRowColumnMapper(
    private val activity: CameraActivity,
    private val mat: Mat,
    private val position: Int,
    private val secondMatrix: Mat,
    private val size: Int,
    private val id: Int) :
    (Int) -> Boolean {
    override operator fun invoke(index: Int): Boolean {
        return when(id) {
            0 -> {
                val row = mat.row(position - 1 - index)
                MathUtil.roundToInt(size * 0.6)
                activity.hasDarkEdgePixels(row, true, 80.0, 100)
            }
            else -> {
                val column = mat.col(position - 1 - index)
                MathUtil.roundToInt(size * 0.6)
                activity.hasDarkEdgePixels(column, false, 80.0, 100)
            }
        }

    }
}
