/*
 * Reads a file or content URI into memory, works out its display name and MIME type, and hands
 * everything to uploadPvAgentBytes. It returns null when the data cannot be read.
 */
package com.melteno.pvops.agent

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.uploadPvAgentFile(
    context: Context,
    uri: Uri,
    fallbackName: String?,
    mime: String?,
    kindHint: String?,
    durationMs: Long?,
): JSONObject? = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    // The name falls back in order: the caller's name, the provider's DISPLAY_NAME, the URI's last
    // path segment, then file.bin.
    val displayName = fallbackName
        ?: resolver.query(uri, null, null, null, null)?.use { c ->
            val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // A missing column (index -1) or an empty cursor gives null, so the next fallback
            // applies.
            if (c.moveToFirst() && idx >= 0) c.getString(idx) else null
        }
        ?: uri.lastPathSegment
        ?: "file.bin"
    // file: URIs are read straight from disk, while every other scheme goes through the resolver's
    // input stream.
    val fileBytes = if (uri.scheme == ContentResolver.SCHEME_FILE) {
        val path = uri.path ?: return@withContext null
        val f = File(path)
        if (!f.isFile) return@withContext null
        // The whole file is loaded before uploadPvAgentBytes applies its size limit.
        f.readBytes()
    } else {
        resolver.openInputStream(uri)?.use { it.readBytes() } ?: return@withContext null
    }
    // The MIME type falls back from the caller's value to the resolver's type, then to
    // application/octet-stream.
    val mt = mime ?: resolver.getType(uri) ?: "application/octet-stream"
    uploadPvAgentBytes(
        context = context,
        bytes = fileBytes,
        name = displayName,
        mime = mt,
        kindHint = kindHint,
        durationMs = durationMs,
    )
}
