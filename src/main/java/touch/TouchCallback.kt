package touch

import android.view.MotionEvent
import android.view.View

/**
 * A touch handler that CameraTouchListener mode 1 hands each event to; it returns whether the
 * event was consumed.
 */
fun interface TouchCallback {
    operator fun invoke(v: View, event: MotionEvent): Boolean
}
