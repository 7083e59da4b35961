// Stand-in for a shrunk AppMetrica class (the plugin error reporter): reports go to the log and to a list that a test can read back.
package io.appmetrica.analytics.impl;

import android.util.Log;
import io.appmetrica.analytics.plugins.PluginErrorDetails;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class D0_2 {
    /** Each report as [identifier, message, details], oldest first. */
    public final List<List<Object>> reports = new ArrayList<>();

    private void report(String identifier, String message, PluginErrorDetails details) {
        Log.e("AppMetrica", "plugin error " + identifier + ": " + message);
        reports.add(Arrays.asList(identifier, message, details));
    }

    public static void a(D0_2 reporter, PluginErrorDetails details, String message) {
        reporter.report(null, message, details);
    }

    public static void a(D0_2 reporter, String identifier, String message, PluginErrorDetails details) {
        reporter.report(identifier, message, details);
    }
}
