/*
 * Sends in-memory bytes as a multipart form to the agent upload endpoint, with the stored agent
 * token in a header. It returns the parsed JSON reply, or null if no backend URL is set, the
 * payload is too large, the response is unsuccessful or any exception is thrown inside the request
 * block.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun ApiClient.uploadPvAgentBytes(
    context: Context,
    bytes: ByteArray,
    name: String,
    mime: String,
    kindHint: String?,
    durationMs: Long?,
): JSONObject? = withContext(Dispatchers.IO) {
    // Trailing slashes are removed so a base ending in / does not produce a double slash before
    // /api.
    val base = Prefs.backendUrl(context).trimEnd('/')
    if (base.isBlank()) return@withContext null
    // The limit is 25 × 1024 × 1024 = 26,214,400 bytes, and larger payloads are refused before any
    // request is made.
    val maxBytes = 25 * 1024 * 1024
    if (bytes.size > maxBytes) return@withContext null
    val token = Prefs.agentToken(context)
    // This parse happens outside the try, so a malformed mime string throws to the caller instead
    // of returning null.
    val mediaType = mime.toMediaType()
    val file = bytes.toRequestBody(mediaType)
    val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("file", name, file)
        .apply {
            // Optional parts are added only when present, and kindHint is also skipped when it is
            // blank.
            if (!kindHint.isNullOrBlank()) addFormDataPart("kind_hint", kindHint)
            if (durationMs != null) addFormDataPart("duration_ms", durationMs.toString())
        }
        .build()
    try {
        val req = Request.Builder()
            .url("$base/api/agent/workspace/agent/upload")
            .header("X-Agent-Token", token)
            .post(body)
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext null
            val text = resp.body?.string().orEmpty()
            // A blank success body parses as an empty object instead of throwing.
            JSONObject(text.ifBlank { "{}" })
        }
    } catch (_: Exception) {
        // Network failures and malformed reply JSON both end here as null.
        null
    }
}
