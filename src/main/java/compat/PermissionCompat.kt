/*
 * Static wrappers over the androidx.core permission calls, callable from Java as plain static
 * methods; the rationale check is fixed to the camera permission, while the other two take the
 * permission names from the caller.
 */
package compat

import android.Manifest
import android.app.Activity
import android.content.Context
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * The camera permission checks, handed on to androidx.core.
 */
object PermissionCompat {
    @JvmStatic
    fun shouldShowRationale(activity: Activity): Boolean =
        ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)

    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        ContextCompat.checkSelfPermission(context, permission)

    @JvmStatic
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        // The answer arrives later through the activity's onRequestPermissionsResult, tagged with
        // this requestCode.
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }
}
