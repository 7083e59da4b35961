package app.scanner

/**
 * The five filters of the filter bar. MultiTaskRunnable names four of them after the pipeline it
 * runs for them, and ColorMode is this type under the name the adapters use.
 */
enum class FilterType {
    ORIGINAL, COLOR, BLACK_AND_WHITE, LIGHT, GRAY;

    companion object {
        // enhanceDocument, the colour page that the bar calls Normal
        @JvmField val ENHANCED = COLOR
        // the black-and-white enhancement plus the 160/40 vignette, as the capture path does
        @JvmField val ENHANCED2 = BLACK_AND_WHITE
        // saturation cut to a tenth and brightened: a grey page
        @JvmField val BINARY = GRAY
        // desaturated too, then blended 70 % with the masked colour layer: a light page
        @JvmField val FINE = LIGHT
    }
}

typealias ColorMode = FilterType
