// Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader): loads openpnp's bundled natives instead.
package org.opencv.android;

public final class OpenCVLoader {
    private OpenCVLoader() {
    }

    /** Loads the native library; false if it cannot be loaded on this machine. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
