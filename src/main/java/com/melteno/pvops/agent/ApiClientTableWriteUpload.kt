/*
 * Sends one file from a content Uri, plus extra text fields, as a multipart form POST to a backend
 * path. The backend URL and agent token come from Prefs, and the file name and type come from the
 * content resolver. A success response is parsed as JSON; a missing backend, an unreadable file, a
 * non-success status or any exception during the request yields null.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.net.Uri
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private suspend fun tableWriteUploadRequest(
    context: Context,
    uri: Uri,
    fields: Map<String, String>,
    path: String,
): JSONObject? {
    // Trimming trailing slashes keeps the join with a path that starts with a slash from doubling,
    // so "host/" plus "/api" gives "host/api".
    val base = Prefs.backendUrl(context).trimEnd('/')
    // Returns null before the file is opened when no backend URL is set.
    if (base.isBlank()) return null
    val resolver = context.contentResolver
    // The name comes from the provider's display-name column, then the Uri's last path segment,
    // and finally "table.xlsx".
    val name = resolver.query(uri, null, null, null, null)?.use { cursor ->
        val idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
        if (cursor.moveToFirst() && idx >= 0) cursor.getString(idx) else null
    } ?: uri.lastPathSegment ?: "table.xlsx"
    // The whole file is read into memory, and a null stream ends the call with null.
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    val token = Prefs.agentToken(context)
    // If the resolver reports no MIME type, the part is sent as generic binary.
    val media = (resolver.getType(uri) ?: "application/octet-stream").toMediaType()
    val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("file", name, bytes.toRequestBody(media))
    // Extra fields are added after the file part as plain form values.
    fields.forEach { (key, value) -> builder.addFormDataPart(key, value) }
    return try {
        val req = Request.Builder()
            .url(base + path)
            .header("X-Agent-Token", token)
            .post(builder.build())
            .build()
        ApiClient.llmClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val text = resp.body?.string().orEmpty()
            // An empty body is parsed as an empty object, so a successful call with no content
            // still returns a JSONObject.
            JSONObject(text.ifBlank { "{}" })
        }
    } catch (e: Exception) {
        // Invalid JSON and network errors also end up here, but errors while querying or reading
        // the Uri happen before the try block.
        null
    }
}
