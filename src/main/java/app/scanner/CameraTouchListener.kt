/*
 * Routes touch events by a mode fixed at construction. activity is typed Any and is cast inside
 * each branch, so an object of the wrong type for the mode throws ClassCastException on the first
 * touch. Mode 0 drives pinch and drag on a CameraActivity. Mode 1 forwards to a TouchCallback.
 * Other modes fan the event out to a list of lambdas.
 */
package app.scanner

import android.view.MotionEvent
import android.view.View

import com.landaren.scanner.CameraActivity

import touch.TouchCallback

class CameraTouchListener(mode: Int, activity: Any) :
    View.OnTouchListener {
    private val activity: Any
    private val mode: Int

    init {
        this.activity = activity
        this.mode = mode
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (mode) {
            0 -> {
                val act = activity as CameraActivity
                // Every event reaches the scale detector first, so a pinch is tracked even when
                // the drag step below is skipped.
                act.scaleGestureDetector.onTouchEvent(event)
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        act.viewX = event.x
                        act.viewY = event.y
                        // Both scroll parents are kept from taking the gesture until UP or CANCEL
                        // releases them.
                        act.horizontalScrollView.requestDisallowInterceptTouchEvent(true)
                        act.scrollView.requestDisallowInterceptTouchEvent(true)
                        return true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (!act.scaleGestureDetector.isInProgress) {
                            val dx = event.x - act.viewX
                            val dy = event.y - act.viewY
                            // The x delta goes into focusDistance and the y delta into offsetY.
                            // For example, a move from x 100 to x 112 adds 12. The last point is
                            // stored after each move, so each delta is applied once.
                            act.focusDistance = act.focusDistance + (dx)
                            act.offsetY= act.offsetY + (dy)
                            act.updateImageTransform()
                            act.viewX = event.x
                            act.viewY = event.y
                        }
                        return true
                    }
                    MotionEvent.ACTION_UP,MotionEvent.ACTION_CANCEL -> {
                        act.horizontalScrollView.requestDisallowInterceptTouchEvent(false)
                        act.scrollView.requestDisallowInterceptTouchEvent(false)
                        act.updateImageTransform()
                        return true
                    }
                }
                // Other actions, such as a second finger going down, return false.
                return false
            }
            1 -> return (activity as TouchCallback).invoke(v, event) as Boolean
            else -> {
                // The listener is called before ||, so every listener runs even after one returns
                // true. The result is true if any listener returned true.
                var handled = false
                (activity as ArrayList<(View, MotionEvent) -> Boolean>)
                    .forEach { listener ->
                        handled = listener.invoke(v, event) || handled
                    }
                return handled
            }
        }
    }
}
