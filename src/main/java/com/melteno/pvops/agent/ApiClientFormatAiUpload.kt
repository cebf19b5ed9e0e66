/*
 * Reads the bytes behind a content or file Uri on the IO dispatcher and works out a file name and
 * MIME type. It then hands all three to formatAiUploadBytes for the given session. It returns null
 * when no bytes can be read.
 */
package com.melteno.pvops.agent

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

suspend fun ApiClient.formatAiUpload(
    context: Context,
    uri: Uri,
    sessionId: String,
): JSONObject? = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    val originalName = resolver.query(uri, null, null, null, null)?.use { cursor ->
        val col = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (cursor.moveToFirst() && col >= 0) cursor.getString(col) else null
    }
    // The name falls back from the provider's display name to the Uri's last path segment, then to
    // upload.bin.
    val filename = originalName ?: uri.lastPathSegment ?: "upload.bin"
    val scheme = uri.scheme
    val bytes = when (scheme) {
        // A file Uri is read directly, and only when it points to a regular file.
        ContentResolver.SCHEME_FILE -> uri.path?.let { path ->
            File(path).takeIf { it.isFile }?.readBytes()
        }
        else -> resolver.openInputStream(uri)?.use { it.readBytes() }
    } ?: return@withContext null
    val mime = resolver.getType(uri)
    formatAiUploadBytes(context, bytes, filename, sessionId, mime)
}
