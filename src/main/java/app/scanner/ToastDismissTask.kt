package app.scanner

/**
 * Posted by showToast with the toast's duration: removes the custom toast when that time is up.
 */
class ToastDismissTask(
    private val styler: TextStyler,
    private val isColor: Boolean,
    private val kind: Int
) : Runnable {
    override fun run() {
        styler.dismissToast()
    }
}
