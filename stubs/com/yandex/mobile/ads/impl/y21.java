// Stand-in for a shrunk Yandex Mobile Ads class (an ad loader): it does no network work and reports that no ad was loaded.
package com.yandex.mobile.ads.impl;

import android.content.Context;
import com.yandex.mobile.ads.common.AdRequestError;
import java.util.ArrayList;
import java.util.List;

public final class y21 {
    /** The requests this loader was given, oldest first. */
    public final List<su0> requests = new ArrayList<>();

    public interface a_2 {
        void a(AdRequestError error);
    }

    public static void b(Context context, su0 request, a_2 listener, y21 loader) {
        loader.requests.add(request);
        listener.a(new AdRequestError(4, "No ad loaded for " + (request == null ? null : request.adUnitId)));
    }
}
