package app.scanner

/**
 * What is known about the page being scanned. The capture's edge probes set isPageAligned, and
 * the enhancements then skip their border vignette.
 */
class DocumentInfo {
    var isPageAligned: Boolean = false
}
