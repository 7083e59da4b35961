package app.scanner

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.landaren.scanner.CameraActivity

/**
 * Buttons of the exit dialog (0 leaves the app, 1 stays) and of the "permission denied" dialog
 * (2 opens the app's settings screen, 3 closes the dialog).
 */
class PermissionClickListener(private val activity: CameraActivity, private val action: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (action) {
            0 -> {
                dialog.dismiss()
                activity.finish()
            }
            2 -> {
                dialog.dismiss()
                val intent = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.packageName, null)
                )
                activity.startActivity(intent)
            }
            else -> dialog.dismiss()
        }
    }
}
