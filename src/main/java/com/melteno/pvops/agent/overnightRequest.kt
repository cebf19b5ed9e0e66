/*
 * Toggles overnight mode with a PATCH to /api/system/overnight that carries only the enabled flag,
 * without going through postWorkspaceJson. A missing URL, an HTTP error or an exception returns ok
 * = false with a 23–7 window instead of throwing.
 */
package com.melteno.pvops.agent

import android.content.Context
import com.melteno.pvops.agent.ApiClient.OvernightInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 切换夜间模式开关。 */
internal suspend fun overnightRequest(context: Context, enabled: Boolean): OvernightInfo =
    withContext(Dispatchers.IO) {
        val base = Prefs.backendUrl(context).trimEnd('/')
        // With no backend URL, no request is made and enabled is reported as false.
        if (base.isBlank()) {
            return@withContext OvernightInfo(false, false, 23, 7, "", "未连接电脑")
        }
        val body = JSONObject().put("enabled", enabled).toString()
        try {
            val req = Request.Builder()
                .url("$base/api/system/overnight")
                .patch(body.toRequestBody(ApiClient.jsonType))
                .build()
            ApiClient.client.newCall(req).execute().use { r ->
                val text = r.body?.string() ?: ""
                if (!r.isSuccessful) {
                    // A non-2xx status keeps the requested enabled value and puts the code and
                    // body text into the message.
                    return@withContext OvernightInfo(false, enabled, 23, 7, "", "HTTP ${r.code}: $text")
                }
                // Malformed JSON throws here and is handled by the catch below.
                val obj = JSONObject(text)
                OvernightInfo(
                    ok = obj.optBoolean("ok", true),
                    enabled = obj.optBoolean("enabled", enabled),
                    startHour = obj.optInt("start_hour", 23),
                    endHour = obj.optInt("end_hour", 7),
                    hint = obj.optString("hint", ""),
                )
            }
        } catch (e: Exception) {
            OvernightInfo(false, enabled, 23, 7, "", NetErrorCopy.userMessage(e.message, "设置失败"))
        }
    }
