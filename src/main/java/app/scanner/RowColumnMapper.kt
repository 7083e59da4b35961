/*
 * Predicate over a Mat that tests the row (id 0) or the column (any other id) at the given index,
 * in forward order. It calls hasDarkEdgePixels with the fixed arguments 80.0 and 100, passing true
 * for rows and false for columns.
 */
package app.scanner

import com.landaren.scanner.CameraActivity

import org.opencv.core.Mat

import util.MathUtil

class RowColumnMapper(
    private val activity: CameraActivity,
    private val mat: Mat,
    private val secondMatrix: Mat,
    private val position: Int,
    private val id: Int) :
    (Int) -> Boolean {
    override operator fun invoke(index: Int): Boolean {
        return when(id) {
            0 -> {
                val row = mat.row(index)
                MathUtil.roundToInt(position * 0.6)
                activity.hasDarkEdgePixels(row, true, 80.0, 100)
            }
            else -> {
                val column = mat.col(index)
                MathUtil.roundToInt(position * 0.6)
                activity.hasDarkEdgePixels(column, false, 80.0, 100)
            }
        }

    }
}
