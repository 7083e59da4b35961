package dialogs

import android.app.Dialog
import android.view.View

/**
 * Kind 2 is the Cancel button of the delete dialog: it closes the dialog and keeps the page.
 */
class DialogClickListener(private val kind: Int, private val dialog: Dialog) :
    View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
