// Stand-in for a UI library's resolved text shadow (offset, blur radius in pixels, colour).
package shadow

data class ShadowParams(val offsetX: Float, val offsetY: Float, val radius: Float, val color: Int)
