package app.analytics

import android.os.Bundle
import android.util.Log
import java.util.Collections

/**
 * The app's event log. Each event goes to the system log and is kept, in order, in events.
 */
class AnalyticsLogger private constructor() {
    val events: MutableList<Pair<String, Bundle?>> = Collections.synchronizedList(ArrayList())

    fun logEvent(params: Bundle?, name: String) {
        events.add(name to params)
        Log.i(TAG, if (params == null) name else "$name $params")
    }

    companion object {
        private const val TAG = "AnalyticsLogger"
        private val instance = AnalyticsLogger()

        @JvmStatic
        fun getInstance(): AnalyticsLogger = instance
    }
}
