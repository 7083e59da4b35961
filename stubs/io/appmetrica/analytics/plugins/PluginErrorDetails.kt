// Stand-in for AppMetrica's public plugin error report (PluginErrorDetails).
package io.appmetrica.analytics.plugins

class PluginErrorDetails(val exceptionClass: String?, val message: String?)
