// Stand-in for a crash reporter's common helpers.
package crashutil

import android.util.Log
import java.io.Closeable
import java.io.IOException

object CommonUtils {
    @JvmStatic
    fun closeOrLog(closeable: Closeable?, message: String) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            Log.e("FirebaseCrashlytics", message, e)
        }
    }
}
