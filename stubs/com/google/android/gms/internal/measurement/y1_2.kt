// Stand-in for a shrunk Play services class (y1_2: a radial gradient's radius, fixed or relative to the box).
package com.google.android.gms.internal.measurement

abstract class y1_2 {
    /** The radius in pixels for a centre at (centerX, centerY) in a width by height box. */
    abstract fun resolve(centerX: Float, centerY: Float, width: Int, height: Int): Float
}
