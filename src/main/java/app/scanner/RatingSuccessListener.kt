/*
 * When a TaskResult succeeds, sets rating_requested to true in the private AppRatingPrefs
 * preferences, written asynchronously through apply().
 */
package app.scanner

import android.content.Context
import results.TaskResult
import tasks.SuccessCallback

class RatingSuccessListener(val context: Context) : SuccessCallback<TaskResult> {
    override fun onSuccess(result: TaskResult) {
        val sharedPref = context.getSharedPreferences("AppRatingPrefs", Context.MODE_PRIVATE)
        sharedPref.edit().putBoolean("rating_requested", true).apply()
    }
}
