/*
 * Maps each URI to a file by its last path segment only and opens that file read-only. Every URI
 * reports the APK MIME type. Query, insert, update and delete change nothing and return null or 0.
 */
package br.com.torsalio.canal

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

// Serves content://br.com.torsalio.canal.updates/<name>: the files that AppUpdater.download
// leaves in the cache folder updates/, read-only, for the Android installer.
class UpdatesProvider : ContentProvider() {
    /**
     * There is nothing to set up, because each file is opened only when it is asked for.
     */
    override fun onCreate() = true

    override fun getType(uri: Uri) = "application/vnd.android.package-archive"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // A URI with no path segment names no file, so it fails as not found.
        val name = uri.lastPathSegment ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(File(context!!.cacheDir, "updates"), name), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
