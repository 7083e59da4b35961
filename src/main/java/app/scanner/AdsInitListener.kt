package app.scanner

import com.landaren.scanner.CameraActivity
import com.yandex.mobile.ads.common.InitializationListener

/**
 * Called once MobileAds has initialised. Kind 1 (from onCreate) loads the banner; kind 0 (the
 * re-initialisation after a reset) has nothing more to do.
 */
class AdsInitListener(private val activity: CameraActivity, private val kind: Int) :
    InitializationListener {
    override fun onInitializationCompleted() {
        when (kind) {
            1 -> activity.loadAd()
        }
    }
}
