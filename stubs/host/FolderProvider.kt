package net.lanvovel.fruitbasket.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Stand-in for the device's document provider (the system picker's storage is not here): a plain
 * ContentProvider serving the files of one folder under content URIs. A picked file is
 * [fileUri]; a picked folder is [treeUri], whose children and documents MainActivity walks
 * through DocumentsContract. Document ids are paths relative to [dir]; [ROOT] is [dir] itself.
 */
class FolderProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "net.lanvovel.fruitbasket.stubs.folder"
        const val ROOT = "root"

        /** The folder served. */
        lateinit var dir: File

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
        if (!f.isFile) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri) = "application/octet-stream"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
