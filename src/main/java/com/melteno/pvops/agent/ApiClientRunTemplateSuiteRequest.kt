/*
 * Runs a template suite on the workspace server. It deduplicates the template ids and optionally
 * reads an uploaded file from a content Uri. It then builds one multipart form and posts it to
 * each workspace API base in turn. The result is the first successful response as JSON, an
 * ok=false object with a hint for input errors, or null when no base works.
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

// ApiClient.runTemplateSuite：上传名单文件或粘贴文本，依次尝试各工作台地址运行模板套件。
internal suspend fun runTemplateSuiteRequest(
    templateId: String,
    templateIds: List<String>,
    context: Context,
    uri: Uri?,
    text: String,
    answers: Map<String, String>,
    confirmBlank: Boolean,
): JSONObject? = withContext(Dispatchers.IO) {
    // The single id goes first, so ids.first() prefers it; e.g. " a " with ["b","a",""] gives
    // ["a","b"].
    val ids = (listOf(templateId) + templateIds)
        .map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    if (ids.isEmpty()) return@withContext JSONObject().put("ok", false).put("hint", "先选择要填写的模板")
    val urls = ApiClient.workspaceApiBases(context)
    if (urls.isEmpty()) return@withContext null
    var fileBytes: ByteArray? = null
    var fileName = "名单.txt"
    var mime = "text/plain"
    if (uri != null) {
        val resolver = context.contentResolver
        val cursor = resolver.query(uri, null, null, null, null)
        val displayName = cursor?.use { c ->
            val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            if (c.moveToFirst() && idx >= 0) c.getString(idx) else null
        }
        // The display name comes from the provider row; with no cursor, no column or no row it
        // falls back to the Uri's last segment.
        fileName = displayName ?: uri.lastPathSegment ?: "名单.xlsx"
        // The whole file is read into memory before the 15 MB check, which is 15,728,640 bytes.
        fileBytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: return@withContext JSONObject().put("ok", false).put("hint", "这份文件打不开")
        // 文件上限 15 MB
        if (fileBytes.size > 15 * 1024 * 1024) {
            return@withContext JSONObject().put("ok", false).put("hint", "文件太大")
        }
        mime = resolver.getType(uri) ?: "application/octet-stream"
    } else if (text.isBlank() && answers.isEmpty()) {
        return@withContext JSONObject().put("ok", false).put("hint", "请上传名单，或粘贴订单号、户名")
    }
    val form = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("template_id", ids.first())
        .addFormDataPart("template_ids", ids.joinToString(","))
        .addFormDataPart("text", text)
        .addFormDataPart("confirm_blank", if (confirmBlank) "1" else "0")
        .addFormDataPart("answers", JSONObject(answers).toString())
    if (fileBytes != null) {
        form.addFormDataPart(
            "file", fileName,
            fileBytes.toRequestBody(mime.toMediaType())
        )
    }
    // The body is built once from in-memory parts and reused for every base.
    val body = form.build()
    for (api in urls) {
        val req = ApiClient.relayAuth(Request.Builder().url("${api.trimEnd('/')}/api/agent/workspace/automation/templates/suite/run"), context)
            .post(body).build()
        try {
            // A non-success status or any exception moves on to the next base, and a blank body
            // parses as an empty object.
            ApiClient.workspaceHttp(api, ApiClient.bankClient).newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use
                return@withContext JSONObject(resp.body?.string().orEmpty().ifBlank { "{}" })
            }
        } catch (e: Exception) {
            continue
        }
    }
    null
}
