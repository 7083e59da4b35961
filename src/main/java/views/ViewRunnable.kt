package views

import android.view.View

/**
 * Kind 1 ends the shutter's press animation by scaling the button back to its size.
 */
class ViewRunnable(private val kind: Int, private val view: View) : Runnable {
    override fun run() {
        view.animate().scaleX(1f).scaleY(1f).setDuration(30).start()
    }
}
