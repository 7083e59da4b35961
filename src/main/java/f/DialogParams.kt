package f

import android.content.DialogInterface

/**
 * The texts and listeners that G.AlertDialogBuilder builds a dialog from.
 */
class DialogParams {
    var title: CharSequence? = null
    var message: CharSequence? = null
    var positiveButtonText: CharSequence? = null
    var positiveButtonListener: DialogInterface.OnClickListener? = null
    var negativeButtonText: CharSequence? = null
    var negativeButtonListener: DialogInterface.OnClickListener? = null
    var onCancelListener: DialogInterface.OnCancelListener? = null
}
