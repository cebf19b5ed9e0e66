/*
 * Uploads form fields and binary file parts as one multipart POST to a path under the configured
 * backend URL, with the agent token header. It returns null when no backend URL is set, parsed
 * JSON on success, and otherwise an object carrying a hint.
 */
package com.melteno.pvops.agent

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun postWorkspaceParts(
    context: Context,
    fields: Map<String, String>,
    parts: List<Triple<String, String, ByteArray>>,
    path: String,
): JSONObject? {
    val base = Prefs.backendUrl(context).trimEnd('/')
    if (base.isBlank()) return null
    val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
    fields.forEach { (key, value) -> multipart.addFormDataPart(key, value) }
    // Each triple is field name, filename and bytes, and every file is sent as octet-stream.
    parts.forEach { (fieldName, filename, data) ->
        multipart.addFormDataPart(
            fieldName,
            filename,
            data.toRequestBody("application/octet-stream".toMediaType()),
        )
    }
    return try {
        val request =
            Request.Builder()
                .url("$base$path")
                .header("X-Agent-Token", Prefs.agentToken(context))
                .post(multipart.build())
                .build()
        // The return inside this block exits the whole function, and use closes the response on
        // every path.
        ApiClient.client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // The hint keeps only the first 180 characters of the error body.
                return JSONObject().put("", false).put("hint", raw.take(180))
            }
            // An empty success body becomes an empty object, while invalid JSON throws and falls
            // into the catch below.
            JSONObject(raw.ifBlank { "{}" })
        }
    } catch (error: Exception) {
        JSONObject().put("", false).put("hint", error.message.orEmpty())
    }
}
