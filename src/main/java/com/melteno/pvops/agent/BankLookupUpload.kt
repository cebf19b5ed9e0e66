/*
 * Uploads a content Uri as a multipart file to the bank-lookup upload endpoint, trying each
 * workspace base in turn. The file is read into memory once, and a fresh form body is built from
 * those bytes for each base. The first successful response is returned and its base is remembered
 * through ApiClient. A failing status records that response as the last error, and an exception
 * just moves on to the next base.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun bankLookupUpload(context: Context, uri: Uri, kind: String): JSONObject? = withContext(Dispatchers.IO) {
    val bases = ApiClient.workspaceApiBases(context)
    if (bases.isEmpty()) return@withContext null
    val cr = context.contentResolver
    // Takes the provider's display name first, then the Uri's last path segment, then the fixed
    // fallback name.
    val fileName = cr.query(uri, null, null, null, null)?.use { c ->
        val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
        if (c.moveToFirst() && idx >= 0) c.getString(idx) else null
    } ?: uri.lastPathSegment ?: "upload.bin"
    val bytes = cr.openInputStream(uri).use { it?.readBytes() } ?: return@withContext null
    // The limit is 15 * 1024 * 1024 = 15,728,640 bytes; a larger file gets a local error object
    // and no request is sent.
    if (bytes.size > 15 * 1024 * 1024) {
        return@withContext JSONObject().put("ok", false).put("hint", "文件太大")
    }
    val mime = cr.getType(uri) ?: "application/octet-stream"
    var lastErr: JSONObject? = null
    for (base in bases) {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                fileName,
                bytes.toRequestBody(mime.toMediaType()),
            )
            .addFormDataPart("kind", kind)
            .build()
        // relayAuth is an extension on Request.Builder declared inside ApiClient
        val req = with(ApiClient) {
            Request.Builder().url("${base.trimEnd('/')}/api/agent/workspace/tools/bank-lookup/upload")
                .relayAuth(context)
        }
            .post(body)
            .build()
        try {
            val client = ApiClient.workspaceHttp(base, ApiClient.bankClient)
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                // A body that does not start with a brace becomes an empty object, so the hint
                // handling below still produces an error.
                val j = if (text.trim().startsWith("{")) JSONObject(text) else JSONObject()
                if (!resp.isSuccessful) {
                    if (j.optString("hint").isBlank()) {
                        j.put("ok", false)
                        j.put("hint", j.optString("detail").ifBlank { "上传失败" })
                    }
                    lastErr = j
                } else {
                    ApiClient.rememberWorkspaceBase(base)
                    return@withContext j
                }
            }
        } catch (_: Exception) {
        }
    }
    // Holds the most recent failing response, or null if every attempt threw an exception.
    lastErr
}
