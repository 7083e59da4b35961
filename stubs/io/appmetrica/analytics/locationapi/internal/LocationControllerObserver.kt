// Stand-in for AppMetrica's location API observer (LocationControllerObserver).
package io.appmetrica.analytics.locationapi.internal

interface LocationControllerObserver {
    fun startLocationTracking()
    fun stopLocationTracking()
}
