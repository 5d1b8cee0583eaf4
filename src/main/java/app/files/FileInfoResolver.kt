/*
 * Turns a shared content Uri into a display name and a byte length. resolveFileInfo sorts document
 * Uris by provider authority. Primary external storage is read straight from the file system,
 * while download, media and other content Uris go to queryFileInfo, either rewritten or with a
 * selection. queryFileInfo reads the name and size columns of the first matching row and, when
 * nothing comes back, builds a timestamped name from the mime type. The object holds no state, so
 * its calls need no particular order.
 */
package app.files

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.kasem.receive_sharing_intent.ReceiveSharingIntentPlugin
import java.io.File
import java.util.Date

/**
 * A helper class for resolving file info which is in the system database
 */
internal object FileInfoResolver {

    /**
     * Get original file name and file byte length
     */
    fun resolveFileInfo(context: Context, uri: Uri): Pair<String, Long>? {
        var file: File;
        var path:String;
        var fileParts:Array<String>
        // Document Uris need API 19 or higher; below that, or for a non-document Uri, only the
        // content scheme is handled and anything else falls through to null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // A document id such as "primary:Download/a.txt" splits into the volume "primary"
                // and the relative path "Download/a.txt"; dropLastWhile removes trailing empty
                // pieces.
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]
                return if ("primary".equals(type, ignoreCase = true)) {
                    fileParts = split
                    // This holds only the last segment of the path below the volume root.
                    val name = fileParts[1].substringAfterLast('/')
                    // With the example id the path becomes the external storage directory followed
                    // by "/Download/a.txt".
                    path = ("${Environment.getExternalStorageDirectory()}/${fileParts[1]}");
                    // byte length of external file can get directly by File
                    file = File(path)
                    ReceiveSharingIntentPlugin.a.d("external storage document, name: $name, path: $path, length: ${file.length()}")
                    Pair(name, file.length())
                } else {
                    // other volumes are resolved by querying the content provider
                    val result = queryFileInfo(context, uri)
                    ReceiveSharingIntentPlugin.a.d("external storage document, name: ${result?.first}, length: ${result?.second}")
                    result
                }
            } else if (isDownloadsDocument(uri)) {
                return try {
                    // A numeric id is appended to the public downloads Uri; a non-numeric id makes
                    // Long.valueOf throw, and that exception, like any thrown by the query, is
                    // caught below.
                    val docId = DocumentsContract.getDocumentId(uri)
                    // this uri is some kind of public download uri
                    val intentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), java.lang.Long.valueOf(docId))
                    val result = queryFileInfo(context, intentUri)
                    ReceiveSharingIntentPlugin.a.d("download document, name: ${result?.first}, length: ${result?.second}")
                    result
                } catch (e: Exception) {
                    // The fallback queries the original document Uri itself, and exceptions from
                    // this query are not caught.
                    val result = queryFileInfo(context, uri)
                    ReceiveSharingIntentPlugin.a.d("download document exception, name: ${result?.first}, length: ${result?.second}")
                    result
                }
            } else if (isMediaDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // An id such as "image:42" selects the images table and row _id 42; any other
                // prefix than image, video or audio returns null before querying.
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]
                var contentUri: Uri?
                contentUri = when (type) {
                    "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    else -> return null
                }
                // The images _ID column has the same name as the id column of the video and audio
                // tables, so one selection serves all three.
                val selection = MediaStore.Images.Media._ID + "=?"
                val selectionArgs = arrayOf(split[1])
                val result = queryFileInfo(context, contentUri!!, selection, selectionArgs)
                ReceiveSharingIntentPlugin.a.d("media document, name: ${result?.first}, length: ${result?.second}")
                return result
            }
        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            // Non-document content Uris are queried exactly as given.
            return queryFileInfo(context, uri)
        }

        // Reached for document Uris from other providers and for Uris whose scheme is not content,
        // such as file Uris.
        ReceiveSharingIntentPlugin.a.d("get file info, unknown case")
        return null
    }

    /**
     * resolve file info from database by querying
     */
    fun queryFileInfo(
        context: Context, fileUri: Uri,
        selection: String? = null, selectionArgs: Array<String>? = null
    ): Pair<String, Long>? {
        var result: Pair<String, Long>? = null
        // Without an authority no provider can be asked, so even the fallback name below is
        // skipped.
        if (fileUri.authority != null) {
            val projection = arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
            var cursor: Cursor? = null
            try {
                cursor = context.contentResolver.query(
                        fileUri, projection, selection, selectionArgs, null)
                // Only the first row is read; a null or empty cursor leaves result null and leads
                // to the fallback name.
                if (cursor != null && cursor.moveToFirst()) {
                    val name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                    val size = cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE))
                    ReceiveSharingIntentPlugin.a.d("get file info from database, authority: ${fileUri.authority}, " +
                            "name: $name, size: $size")
                    result = Pair(name, size)
                }
            } finally {
                // Closing in finally releases the cursor even when a column lookup throws.
                cursor?.close()
            }
        } else {
            ReceiveSharingIntentPlugin.a.d("get file info from database, authority: ${fileUri.authority}, can not solve this case")
            return null
        }

        if (result == null) {
            // nothing found in the database: build a name from the mime type
            val type = context.getContentResolver().getType(fileUri) ?: ""
            val first = when {
                type.contains("image") -> "IMG"
                type.contains("video") -> "VID"
                else -> "FILE"
            }
            // For a type with no known extension this is null, and the name then has no
            // extension.
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type)
            // For "image/jpeg" and a clock reading of 1000 ms this gives "IMG_1000.jpg"; a type
            // with no known extension gives a name such as "FILE_1000".
            val name = if (ext != null) "${first}_${Date().getTime()}.$ext" else "${first}_${Date().getTime()}"
            // File.length returns 0 unless a file with this name already exists in the cache
            // directory, so the fallback normally reports a size of 0.
            val file = File(context.cacheDir, name)
            ReceiveSharingIntentPlugin.a.d("get file info from database, authority: ${fileUri.authority}," +
                    " name: ${name}, size: ${file.length()}")
            result = Pair(name, file.length())
        }

        return result
    }

    /**
     * The three predicates compare the authority exactly, so a Uri with a null authority matches
     * none of them.
     */
    fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }
}
