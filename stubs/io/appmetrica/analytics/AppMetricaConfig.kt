// Stand-in for AppMetrica's public configuration classes (AppMetricaConfig, AppMetricaLibraryAdapterConfig).
package io.appmetrica.analytics

class AppMetricaConfig(val apiKey: String)

class AppMetricaLibraryAdapterConfig(val advIdentifiersTracking: Boolean)
