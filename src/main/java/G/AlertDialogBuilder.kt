package G

import android.content.Context
import androidx.appcompat.app.AlertDialog
import f.DialogParams

/**
 * Fill params, then create() gives an AlertDialog with those texts and listeners.
 */
class AlertDialogBuilder(private val context: Context) {
    val params = DialogParams()

    fun create(): AlertDialog = AlertDialog.Builder(context)
        .setTitle(params.title)
        .setMessage(params.message)
        .setPositiveButton(params.positiveButtonText, params.positiveButtonListener)
        .setNegativeButton(params.negativeButtonText, params.negativeButtonListener)
        .setOnCancelListener(params.onCancelListener)
        .create()
}
