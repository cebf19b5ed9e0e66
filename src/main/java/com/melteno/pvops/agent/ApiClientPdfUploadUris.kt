/*
 * Uploads picked content URIs in one multipart POST that carries folder, label and one files part
 * per readable URI, and returns the parsed reply. Each file is read fully into memory on the IO
 * dispatcher. A non-2xx status or any exception yields null instead of an error.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

suspend fun ApiClient.pdfUploadUris(
    context: Context,
    uris: List<Uri>,
    folder: String,
    label: String,
): JSONObject? = withContext(Dispatchers.IO) {
    val baseUrl = Prefs.backendUrl(context).trimEnd('/')
    // This returns null before any file is opened when there is no backend URL or nothing to send.
    if (baseUrl.isBlank() || uris.isEmpty()) return@withContext null
    val token = Prefs.agentToken(context)
    val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
    multipart.addFormDataPart("folder", folder)
    multipart.addFormDataPart("label", label)
    var added = 0
    val resolver = context.contentResolver
    for (uri in uris) {
        val name = resolver.query(uri, null, null, null, null)?.use { cursor ->
            val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (cursor.moveToFirst() && idx >= 0) cursor.getString(idx) else null
        } ?: uri.lastPathSegment ?: "file.bin"
        // A URI whose stream cannot be opened is skipped and not counted.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: continue
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        multipart.addFormDataPart(
            "files",
            name,
            bytes.toRequestBody(mime.toMediaType()),
        )
        added++
    }
    // If every URI was skipped, no request is made.
    if (added == 0) return@withContext null
    try {
        val request = Request.Builder()
            .url("$baseUrl/api/agent/workspace/automation/pdf/upload")
            .header("X-Agent-Token", token)
            .post(multipart.build())
            .build()
        llmClient.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext null
            // A blank or missing body becomes {}, so parsing it does not throw.
            JSONObject(resp.body?.string()?.ifBlank { "{}" } ?: "{}")
        }
    } catch (_: Exception) {
        null
    }
}
