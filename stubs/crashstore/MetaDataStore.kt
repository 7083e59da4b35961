// Stand-in for a crash reporter's metadata files: per-session files under a root folder, key data as JSON, rollouts serialized to JSON.
package crashstore

import android.util.Log
import java.io.File
import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONObject

class FileStore(private val root: File) {
    /** root/sessions/sessionId/name; the session folder is made if missing. */
    fun getSessionFile(sessionId: String?, name: String): File =
        File(File(root, "sessions/$sessionId").apply { mkdirs() }, name)
}

class MetaDataStore(val fileStore: FileStore) {
    /** Writes keys as a JSON object to the session's "keys" file, or "internal-keys"; a failed write is deleted. */
    fun writeKeyData(sessionId: String?, keys: Map<String, String>, isInternal: Boolean) {
        val file = fileStore.getSessionFile(sessionId, if (isInternal) "internal-keys" else "keys")
        try {
            file.writeText(JSONObject(keys).toString(), UTF_8)
        } catch (e: Exception) {
            Log.w(TAG, "Error serializing key/value metadata.", e)
            deleteFile(file)
        }
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"

        @JvmField
        val UTF_8: Charset = Charsets.UTF_8

        @JvmStatic
        fun serializeRollouts(rollouts: List<*>): String = JSONObject().put("rolloutsState", JSONArray(rollouts)).toString()

        @JvmStatic
        fun deleteFile(file: File) {
            if (file.exists() && file.delete()) Log.i(TAG, "Deleted corrupt file: ${file.absolutePath}")
        }

        @JvmStatic
        fun deleteFileWithMessage(file: File, message: String) {
            if (file.exists() && file.delete()) Log.i(TAG, message)
        }
    }
}
