// Stand-in for a UI library's gradient colours (colours and optional stop positions).
package palette

class GradientColors(val colors: IntArray, val positions: FloatArray? = null)
