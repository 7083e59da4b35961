package app.scanner

import android.view.View
import com.landaren.scanner.CameraActivity
import views.ViewRunnable

/**
 * Ends a button's press animation: the view scales back, then kind 0 runs the auto-crop toggle
 * (CameraActionTask 5) and any other kind saves the pages as a PDF (CameraActionTask 6).
 */
class ClickAnimationEndAction(
    private val view: View,
    private val activity: CameraActivity,
    private val kind: Int
) : Runnable {
    override fun run() {
        ViewRunnable(1, view).run()
        when (kind) {
            0 -> CameraActionTask(activity, 5).run()
            else -> CameraActionTask(activity, 6).run()
        }
    }
}
