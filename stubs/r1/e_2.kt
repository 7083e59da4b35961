// Stand-in for the store's in-app review manager (Play in-app review): there is no store here, so each step of the flow completes at once.
package r1

import android.app.Activity
import android.content.Context
import results.TaskResult
import tasks.Task

class e_2(private val context: Context) {
    fun requestReviewFlow(): Task<TaskResult> = Task(TaskResult())

    fun launchReviewFlow(activity: Activity, info: TaskResult): Task<TaskResult> = Task(info)
}
