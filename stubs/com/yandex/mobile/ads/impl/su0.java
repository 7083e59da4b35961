// Stand-in for a shrunk Yandex Mobile Ads class (the parameters of one ad request).
package com.yandex.mobile.ads.impl;

public final class su0 {
    public final String adUnitId;

    public su0(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
