package app.scanner

import android.view.View
import com.landaren.scanner.CameraActivity
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.common.AdRequestError

/**
 * Kind 5 follows the activity's banner: it is shown once an ad has loaded and hidden when none
 * could be loaded.
 */
class BannerEventListener(private val kind: Int, private val activity: CameraActivity) :
    BannerAdEventListener {
    override fun onAdLoaded() {
        activity.bannerAdView?.visibility = View.VISIBLE
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        activity.bannerAdView?.visibility = View.GONE
    }
}
