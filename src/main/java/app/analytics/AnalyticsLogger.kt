package app.analytics

import android.os.Bundle
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

/**
 * The app's event log: each event is handed on to Firebase Analytics, where LAUNCH goes too.
 */
class AnalyticsLogger private constructor() {
    fun logEvent(params: Bundle?, name: String) {
        Firebase.analytics.logEvent(name, params)
    }

    companion object {
        private val instance = AnalyticsLogger()

        @JvmStatic
        fun getInstance(): AnalyticsLogger = instance
    }
}
