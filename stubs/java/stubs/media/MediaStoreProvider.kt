/*
 * Stands in for the device's media provider (MediaStore, authority "media"), which Robolectric
 * does not have: the images table (_id, _display_name, mime_type, date_added, _data) in an SQLite
 * database, queried with the caller's projection, selection, arguments and order, and each image's
 * file opened from its _data path in the caller's mode. A row inserted without _data, as an app
 * saves a picture, gets a new file in the app's Pictures folder. Register it with
 * Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY) and add
 * pictures with ContentResolver.insert on MediaStore.Images.Media.EXTERNAL_CONTENT_URI, as the
 * media scanner would.
 */
package stubs.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT, date_added INTEGER, _data TEXT)")
        return true
    }

    /** The images table, or one image when the uri ends with its id; no thumbnails are kept. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val id = uri.lastPathSegment?.toLongOrNull()
        return if (uri.pathSegments.contains("thumbnails")) MatrixCursor(projection ?: arrayOf("_id"))
        else if (id == null) db.query("images", projection, selection, selectionArgs, null, null, sortOrder)
        else db.query("images", projection, "_id = ?", arrayOf(id.toString()), null, null, null)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = db.insert("images", null, values)
        if (values?.containsKey("_data") != true) {
            val file = File(context!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$id-" + (values?.getAsString("_display_name") ?: ""))
            file.createNewFile()
            db.update("images", ContentValues().apply { put("_data", file.path) }, "_id = ?", arrayOf(id.toString()))
        }
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = query(uri, arrayOf("_data"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
            ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String = "image/*"

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        db.update("images", values, selection, selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        db.delete("images", selection, selectionArgs)
}
