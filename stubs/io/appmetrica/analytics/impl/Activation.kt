// Stand-in for shrunk AppMetrica classes (Xb: location control; m1_2 and w0: activation): they keep what they are handed, send nothing, and log.
package io.appmetrica.analytics.impl

import android.content.Context
import android.util.Log
import io.appmetrica.analytics.AppMetricaConfig
import io.appmetrica.analytics.AppMetricaLibraryAdapterConfig
import io.appmetrica.analytics.locationapi.internal.LocationControllerObserver

class Xb {
    companion object {
        /** Starts or stops the observer's location tracking. */
        @JvmStatic
        fun a(controller: Xb, observer: LocationControllerObserver, track: Boolean) {
            if (track) observer.startLocationTracking() else observer.stopLocationTracking()
        }
    }
}

class m1_2 {
    var config: AppMetricaConfig? = null
        private set

    fun b(context: Context, config: AppMetricaConfig) {
        Log.i("AppMetrica", "activate ${context.packageName}")
        this.config = config
    }
}

class w0 {
    var config: AppMetricaLibraryAdapterConfig? = null
        private set

    companion object {
        @JvmStatic
        fun a(adapter: w0, context: Context, config: AppMetricaLibraryAdapterConfig) {
            Log.i("AppMetrica", "library adapter activate ${context.packageName}")
            adapter.config = config
        }
    }
}
