/*
 * Uploads a spreadsheet's bytes as a multipart form to the configured backend and turns the reply
 * into a JSON result that, once returned, always holds "ok". Work runs on the IO dispatcher
 * through the shared upload client. Null comes back when no backend is set or the request throws.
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

/**
 * 工作台：以 multipart 表单上传 Excel 站点表，返回后端的 JSON 结果；未配置后端或请求失败时返回 null。
 */
suspend fun uploadStationTable(context: Context, bytes: ByteArray, platform: String, name: String): JSONObject? = withContext(Dispatchers.IO) {
    val base = Prefs.backendUrl(context).trimEnd('/')
    if (base.isBlank()) return@withContext null
    // The limit is 80 MiB (83,886,080 bytes); anything larger is refused before any network call,
    // with an ok=false result rather than null.
    if (bytes.size > 80 * 1024 * 1024) {
        return@withContext JSONObject().put("ok", false).put("error", "file_too_large")
    }
    val token = Prefs.agentToken(context)
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("platform", platform)
        .addFormDataPart(
            "file",
            name.ifBlank { "document.xlsx" },
            bytes.toRequestBody("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".toMediaType()),
        )
        .build()
    try {
        val req = Request.Builder()
            .url("$base/api/agent/workspace/upload-table")
            .header("X-Agent-Token", token)
            .post(body)
            .build()
        ApiClient.uploadTableClient.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty().ifBlank { "{}" }
            val j = try {
                JSONObject(raw)
            } catch (_: Exception) {
                JSONObject()
            }
            // When the server omits "ok", the HTTP status decides it, e.g. a 500 with an empty
            // body gives ok=false.
            if (!j.has("ok")) j.put("ok", resp.isSuccessful)
            if (!j.has("error")) {
                val detail = j.optString("detail")
                // A backend "detail" field becomes the error, so {"detail":"bad sheet"} on a 400
                // yields error "bad sheet".
                if (detail.isNotBlank()) {
                    j.put("error", detail)
                } else if (!resp.isSuccessful) {
                    j.put("error", "upload_failed")
                }
            }
            if (resp.isSuccessful || j.length() != 0) j else null
        }
    } catch (_: Exception) {
        // Connection failures, timeouts and I/O errors all end here as null.
        null
    }
}
