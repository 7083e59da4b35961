// Stand-in for the review service's task: it is complete when made, and hands its result to each success listener.
package tasks

class Task<T>(private val result: T) {
    fun addOnSuccessListener(listener: SuccessCallback<T>): Task<T> {
        listener.onSuccess(result)
        return this
    }
}
