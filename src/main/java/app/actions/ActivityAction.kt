package app.actions

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.landaren.scanner.CameraActivity

/**
 * Action 4 opens the saved PDF at uri in a viewer app; with no viewer installed nothing opens.
 */
class ActivityAction(
    private val activity: CameraActivity,
    private val action: Int,
    private val uri: Uri
) : Runnable {
    override fun run() {
        when (action) {
            4 -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(uri, "application/pdf")
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                }
            }
        }
    }
}
