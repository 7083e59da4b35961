// Stand-in for a shrunk Play services helper (b2_2.o: whether a view has been laid out).
package com.google.android.gms.internal.measurement;

import android.view.View;

public final class b2_2 {
    private b2_2() {
    }

    public static boolean o(View view) {
        return view.isLaidOut();
    }
}
