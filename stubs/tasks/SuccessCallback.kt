// Stand-in for the review service's task success listener.
package tasks

fun interface SuccessCallback<T> {
    fun onSuccess(result: T)
}
