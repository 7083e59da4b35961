// Stand-in for a shrunk Play services helper (E1_2.g: a value clamped to a range).
package com.google.android.gms.internal.measurement;

public final class E1_2 {
    private E1_2() {
    }

    public static float g(float value, float min, float max) {
        return value < min ? min : value > max ? max : value;
    }
}
