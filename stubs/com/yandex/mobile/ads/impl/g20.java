// Stand-in for a shrunk Yandex Mobile Ads class (an ad's image assets): it fetches nothing, it hands on the images it already holds.
package com.yandex.mobile.ads.impl;

import android.graphics.Bitmap;
import android.widget.ImageView;
import images.ImageTarget;
import java.util.HashMap;
import java.util.Map;
import kotlin.jvm.internal.u_2;

public final class g20 {
    /** Images by URL; no network, so a URL that is not here gives no image. */
    public final Map<String, Bitmap> images = new HashMap<>();

    /** Puts the image for url into ref and shows it in view. */
    public static void g(u_2 ref, g20 assets, String url, ImageView view) {
        Bitmap bitmap = assets.images.get(url);
        ref.element = bitmap;
        if (view != null) view.setImageBitmap(bitmap);
    }

    /** Puts the image for url into ref and hands it to target. */
    public static void f(u_2 ref, g20 assets, String url, ImageTarget target) {
        Bitmap bitmap = assets.images.get(url);
        ref.element = bitmap;
        if (target != null) target.onImage(bitmap);
    }
}
