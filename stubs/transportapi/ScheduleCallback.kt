// Stand-in for an event transport's schedule callback: null on success, else the error.
package transportapi

fun interface ScheduleCallback {
    fun onSchedule(error: Exception?)
}
