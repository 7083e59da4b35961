package app.scanner

/**
 * What is known about the page being scanned. The capture's edge probes set isPageAligned, and
 * the enhancements then skip their border vignette; isAutoCrop and code are the same flag under
 * the names that MultiTaskRunnable and CameraActivity use. DocInfo is this class as ScanItem
 * names it.
 */
class DocumentInfo {
    var isPageAligned: Boolean = false
    var isAutoCrop: Boolean
        get() = isPageAligned
        set(value) { isPageAligned = value }
    var code: Boolean
        get() = isPageAligned
        set(value) { isPageAligned = value }
}

typealias DocInfo = DocumentInfo
