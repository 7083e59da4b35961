package app.scanner

import android.content.DialogInterface
import com.landaren.scanner.CameraActivity

/**
 * A cancelled exit dialog (back or a tap outside) keeps the app open, like its "stay" button.
 */
class DialogCancelListener(private val activity: CameraActivity) :
    DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        dialog.dismiss()
    }
}
