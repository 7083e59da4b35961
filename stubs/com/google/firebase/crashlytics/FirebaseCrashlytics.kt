// Stand-in for Firebase Crashlytics: it keeps the collection switch and sends no report.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics {
    var collectionEnabled = false
        private set

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
        Log.i("FirebaseCrashlytics", "collection enabled: $enabled")
    }
}
