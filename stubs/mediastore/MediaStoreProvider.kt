// Stand-in for the device's MediaStore: a content provider for the "media" authority that keeps its rows in memory and their files on disk.
package mediastore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {

    class Row(val uri: Uri, val values: ContentValues, val file: File)

    val rows = LinkedHashMap<Long, Row>()
    private var nextId = 1L

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values ?: ContentValues())
        val dir = File(context!!.filesDir, "media/" + (v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: ""))
        dir.mkdirs()
        val id = nextId++
        val file = File(dir, v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: id.toString())
        v.put(MediaStore.MediaColumns.DATA, file.path)
        val row = Row(ContentUris.withAppendedId(uri, id), v, file)
        rows[id] = row
        return row.uri
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = rows[ContentUris.parseId(uri)] ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows.remove(ContentUris.parseId(uri)) ?: return 0
        row.file.delete()
        return 1
    }

    /**
     * Projection, selection and sort order are ignored here: each row whose uri starts with the
     * given one comes back with these four columns, where MediaStore honours them.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA)
        val cursor = MatrixCursor(columns)
        for ((id, row) in rows) {
            if (row.uri.toString().startsWith(uri.toString())) {
                cursor.addRow(arrayOf<Any?>(id, row.values.get(columns[1]), row.values.get(columns[2]), row.file.path))
            }
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.values?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    /**
     * Values are ignored and 0 is returned, unlike MediaStore, which updates the row.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
