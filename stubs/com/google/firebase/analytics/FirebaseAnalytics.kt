// Stand-in for Firebase Analytics: events go to the log and to a list that a test can read back; nothing is sent.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log
import java.util.Collections

class FirebaseAnalytics {
    var collectionEnabled = true
        private set

    /** The events logged while collection was enabled, oldest first. */
    val events: MutableList<Pair<String, Bundle?>> = Collections.synchronizedList(ArrayList())

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun logEvent(name: String, params: Bundle?) {
        if (!collectionEnabled) return
        Log.i("FirebaseAnalytics", "event $name $params")
        events.add(name to params)
    }
}
