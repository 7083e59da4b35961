package app.scanner

import com.landaren.scanner.CameraActivity
import r1.e_2

/**
 * Kind 3 is the delayed start posted at the end of onCreate: it lets the rating manager ask for a
 * review through the store's review manager.
 */
class ReviewRequestTask(
    private val activity: CameraActivity,
    private val kind: Int,
    private val reviewManager: e_2
) : Runnable {
    override fun run() {
        when (kind) {
            3 -> activity.ratingManager.requestReview(reviewManager)
        }
    }
}
