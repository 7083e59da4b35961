/*
 * One captured page: its source Mat, which may be null, with a mutable filtered bitmap, its filter
 * type and its document info.
 */
package app.scanner

import android.graphics.Bitmap

import org.opencv.core.Mat

data class ScanItem(
    val originalMat: Mat?,
    var filteredBitmap: Bitmap?,
    var filter: FilterType,
    val docInfo: DocumentInfo
) {

    override fun toString(): String {
        return "ScanItem(originalMat=$originalMat, filteredBitmap=$filteredBitmap, filter=$filter, docInfo=$docInfo)"
    }
}
