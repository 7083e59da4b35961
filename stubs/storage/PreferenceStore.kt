// Stand-in for a library's preference store: a named SharedPreferences file.
package storage

import android.content.Context
import android.content.SharedPreferences

class PreferenceStore(private val context: Context, private val name: String) {
    fun getPreferences(): SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
}
