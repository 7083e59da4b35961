// Stand-in for an image loader's target (the callback that receives a loaded bitmap).
package images

import android.graphics.Bitmap

fun interface ImageTarget {
    fun onImage(bitmap: Bitmap?)
}
