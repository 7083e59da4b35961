// Stand-in for the Yandex Mobile Ads SDK's common API (MobileAds, AdRequest): no network, so no ad is ever served.
package com.yandex.mobile.ads.common

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

fun interface InitializationListener {
    fun onInitializationCompleted()
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdRequestError(val code: Int, val description: String)

object MobileAds {
    /** Reports completion on the main thread, as the SDK does once it is set up. */
    @JvmStatic
    fun initialize(context: Context, listener: InitializationListener) {
        Log.i("MobileAds", "initialize (stand-in: no ads are served)")
        Handler(Looper.getMainLooper()).post { listener.onInitializationCompleted() }
    }
}
