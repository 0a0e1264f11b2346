package net.lanvovel.fruitbasket.stubs

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the device's document picker and provider, which are not here: a plain
 * ContentProvider serving the files of one folder under content URIs, and [answer], which answers
 * the picker an activity started with that folder (a new document is written into it). A picked
 * file is [fileUri]; a picked folder is [treeUri], whose children and documents MainActivity walks
 * through DocumentsContract. Document ids are paths relative to [dir]; [ROOT] is [dir] itself.
 */
class FolderProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "net.lanvovel.fruitbasket.stubs.folder"
        const val ROOT = "root"

        /** The folder served. */
        lateinit var dir: File

        /**
         * Serves [folder] and answers the picker [activity] started last: a folder picker gets the
         * folder itself, a file picker every file in it. The caller idles the main looper after.
         */
        fun answer(activity: Activity, folder: File) {
            dir = folder.absoluteFile
            Robolectric.setupContentProvider(FolderProvider::class.java, AUTHORITY)
            val started = shadowOf(activity).nextStartedActivityForResult
            val data = when (started.intent.action) {
                Intent.ACTION_OPEN_DOCUMENT_TREE -> Intent().setData(treeUri)
                // A new document, named as the app asked, in the folder
                Intent.ACTION_CREATE_DOCUMENT -> Intent().setData(fileUri(File(dir, started.intent.getStringExtra(Intent.EXTRA_TITLE)!!)))
                else -> {
                    val uris = dir.listFiles()!!.filter { it.isFile }.sortedBy { it.name }.map(::fileUri)
                    // A one-document picker reads data, a several-document one reads the clip too
                    Intent().setData(uris[0]).apply { clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } } }
                }
            }
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        }

        fun fileUri(f: File): Uri = DocumentsContract.buildDocumentUri(AUTHORITY, id(f))
        val treeUri: Uri get() = DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT)

        private fun id(f: File): String = f.relativeTo(dir).path.ifEmpty { ROOT }
        private fun file(id: String): File = if (id == ROOT) dir else File(dir, id)
    }

    override fun onCreate() = true

    /** One row for a document, or one per child for a tree's children URI. */
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor {
        val cols = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE)
        val c = MatrixCursor(cols)
        fun add(f: File) = c.addRow(cols.map {
            when (it) {
                Document.COLUMN_DOCUMENT_ID -> id(f)
                OpenableColumns.DISPLAY_NAME -> f.name
                OpenableColumns.SIZE -> f.length()
                Document.COLUMN_MIME_TYPE -> if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
                else -> null
            }
        })
        val doc = file(DocumentsContract.getDocumentId(uri))
        if (uri.pathSegments.last() == "children") doc.listFiles()?.sortedBy { it.name }?.forEach(::add)
        else if (doc.exists()) add(doc)
        return c
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = file(DocumentsContract.getDocumentId(uri))
        if ('w' in mode) return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
        if (!f.isFile) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri) = "application/octet-stream"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
