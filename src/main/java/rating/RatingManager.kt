package rating

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import app.scanner.RatingSuccessListener
import r1.e_2

/**
 * Keeps the rating prompt's state in the AppRatingPrefs preferences: action_count (pages saved,
 * counted by Next) and rating_requested (set once the review flow has run).
 */
class RatingManager(private val activity: Activity) {
    val prefs: SharedPreferences =
        activity.getSharedPreferences("AppRatingPrefs", Context.MODE_PRIVATE)

    /**
     * Asks the store for an in-app review once a page has been saved, and never again after the
     * review flow has completed.
     */
    fun requestReview(reviewManager: e_2) {
        if (prefs.getBoolean("rating_requested", false) || prefs.getInt("action_count", 0) < 1) {
            return
        }
        reviewManager.requestReviewFlow().addOnSuccessListener { info ->
            reviewManager.launchReviewFlow(activity, info)
                .addOnSuccessListener(RatingSuccessListener(activity))
        }
    }
}
