// Stand-in for the Yandex Mobile Ads SDK's banner (BannerAdView, BannerAdSize, BannerAdEventListener): it does no network work and reports that no ad was loaded.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError

interface BannerAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdRequestError)
}

/** A banner of width dp; a sticky banner is 50 dp high, or 90 dp from tablet width (728 dp). */
class BannerAdSize(val width: Int, val height: Int) {
    companion object {
        @JvmStatic
        fun stickySize(context: Context, width: Int) = BannerAdSize(width, if (width >= 728) 90 else 50)
    }
}

class BannerAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var adUnitId: String? = null
    private var adSize: BannerAdSize? = null
    private var listener: BannerAdEventListener? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setAdUnitId(adUnitId: String?) {
        this.adUnitId = adUnitId
    }

    fun setAdSize(adSize: BannerAdSize) {
        this.adSize = adSize
    }

    fun setBannerAdEventListener(listener: BannerAdEventListener?) {
        this.listener = listener
    }

    /** Posts onAdFailedToLoad to the listener on the main thread: there is no ad network here. */
    fun loadAd(request: AdRequest) {
        mainHandler.post { listener?.onAdFailedToLoad(AdRequestError(NO_FILL, "No ad loaded for ${adUnitId ?: "no ad unit"}")) }
    }

    fun destroy() {
        mainHandler.removeCallbacksAndMessages(null)
        listener = null
        removeAllViews()
    }

    companion object {
        const val NO_FILL = 4
    }
}
