/*
 * Dismisses an overlay in two steps. A state-0 instance animates the overlay's alpha to zero over
 * 200 ms with an accelerating curve. The end action is a new state-1 instance, which detaches the
 * overlay from the decor view and may show a toast.
 */
package app.scanner

import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import com.landaren.scanner.CameraActivity
import com.landaren.scanner.R

// State 0 fades the overlay out; state 1 then removes it from the window.
class OverlayFadeRunnable : Runnable {

    val state: Int
    val overlay: FrameLayout
    val activity: CameraActivity

    constructor(overlay: FrameLayout, activity: CameraActivity) {
        this.state = 0
        this.overlay = overlay
        this.activity = activity
    }

    /**
     * Only the swapped parameter order selects state 1; the stored values are the same as with the
     * other constructor.
     */
    constructor(activity: CameraActivity, overlay: FrameLayout) {
        this.state = 1
        this.activity = activity
        this.overlay = overlay
    }

    override fun run() {
        when (state) {
            0 -> {
                overlay
                    .animate()
                    .alpha(0.0f)
                    .setDuration(200L)
                    .setInterpolator(AccelerateInterpolator())
                    .withEndAction(
                        OverlayFadeRunnable(activity, overlay)
                    )
                    .start()
            }
            else -> {
                val ac = activity
                // removeView is a ViewGroup method, so the decor view is cast.
                val decorView = ac.window.decorView as ViewGroup
                decorView.removeView(overlay)
                // The toast appears only when no result is visible and animating is still true; it
                // passes 20000L to showToast.
                if (ac.resultView.getVisibility() != View.VISIBLE && ac.animating.get()) {
                    ac.customToast.showToast(ac.getString(R.string.toast_scan_stopped), 
                        true, 20000L, false)
                }
            }
        }
    }
}
