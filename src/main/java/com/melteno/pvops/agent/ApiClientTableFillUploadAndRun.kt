/*
 * Uploads a document picked through the content resolver to the backend's table-fill upload
 * endpoint as a multipart form. When run is true and the reply has a job_id, it then posts that id
 * with the query and sources to the run endpoint. It returns null if the backend URL is blank, the
 * stream can't be opened, the upload reply is not successful, or the upload call throws. All of
 * this runs on the IO dispatcher.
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
import org.json.JSONArray
import org.json.JSONObject

suspend fun ApiClient.tableFillUploadAndRun(
    context: Context,
    uri: Uri,
    run: Boolean,
    sources: List<String>,
    query: String,
): JSONObject? = withContext(Dispatchers.IO) {
    // Trailing slashes are trimmed so that joining "/api/..." gives a single slash, and a blank
    // URL returns null before any file is read.
    val base = Prefs.backendUrl(context).trimEnd('/').takeIf { it.isNotBlank() } ?: return@withContext null
    val contentResolver = context.contentResolver
    // The part name comes from the provider's DISPLAY_NAME, then the URI's last path segment, then
    // "table.xlsx", so it is never null.
    val name = contentResolver.query(uri, null, null, null, null)
        ?.use { cursor ->
            val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (cursor.moveToFirst() && idx >= 0) cursor.getString(idx) else null
        }
        ?: uri.lastPathSegment
        ?: "table.xlsx"
    // The whole file is read into memory at once.
    val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@withContext null
    val token = Prefs.agentToken(context)
    val mime = contentResolver.getType(uri) ?: "application/octet-stream"
    val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("file", name, bytes.toRequestBody(mime.toMediaType()))
        .build()
    val job = try {
        val request = Request.Builder()
            .url("$base/api/agent/workspace/automation/table-fill/upload")
            .header("X-Agent-Token", token)
            .post(body)
            .build()
        llmClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@withContext null
            // A missing or blank body becomes "{}", so job is an empty object and the job_id check
            // below ends the call.
            JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
        }
    } catch (_: Exception) {
        return@withContext null
    }
    val jobId = job.optString("job_id")
    // With run=false, or no job_id, the upload reply itself is returned; otherwise the run reply
    // replaces it.
    if (jobId.isBlank() || !run) return@withContext job
    val sourcesArray = JSONArray().apply { sources.forEach { put(it) } }
    val payload = JSONObject()
        .put("job_id", jobId)
        .put("query", query)
        .put("sources", sourcesArray)
    postWorkspaceJson(context, "/api/agent/workspace/automation/table-fill/run", payload, llmClient)
}
