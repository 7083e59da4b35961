// Stand-in for a shrunk Yandex Mobile Ads mediation class (a mediated banner): it takes the banner view handed to it and tells its listener.
package com.monetization.ads.mediation.banner

import android.view.View

class d_2 {
    var view: View? = null

    fun interface a_2 {
        fun a(view: View)
    }

    companion object {
        @JvmStatic
        fun b(banner: d_2, view: View, listener: a_2) {
            banner.view = view
            listener.a(view)
        }
    }
}
