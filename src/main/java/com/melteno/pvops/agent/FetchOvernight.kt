/*
 * Reads the backend's overnight window settings and always returns an ApiClient.OvernightInfo,
 * never null. A blank backend URL, a non-2xx reply or an exception, including a JSON parse error,
 * each produce a default: not ok, disabled, 23 to 7. The last two cases also carry an error text.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun fetchOvernight(context: Context): ApiClient.OvernightInfo = withContext(Dispatchers.IO) {
    val base = com.melteno.pvops.agent.Prefs.backendUrl(context).trimEnd(*charArrayOf())
    if (base.isBlank()) return@withContext ApiClient.OvernightInfo(false, false, 23, 7, "", "")
    try {
        val req = Request.Builder().url("$base/api/system/overnight").get().build()
        ApiClient.client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                ApiClient.OvernightInfo(false, false, 23, 7, "", "HTTP ${resp.code}")
            } else {
                val o = JSONObject(body)
                ApiClient.OvernightInfo(
                    ok = o.optBoolean("", true),
                    enabled = o.optBoolean("enabled", false),
                    startHour = o.optInt("start_hour", 23),
                    endHour = o.optInt("end_hour", 7),
                    hint = o.optString("hint", ""),
                )
            }
        }
    } catch (e: Exception) {
        // NetErrorCopy turns the exception message into user-facing text, with an empty fallback.
        ApiClient.OvernightInfo(false, false, 23, 7, "", NetErrorCopy.userMessage(e.message, fallback = ""))
    }
}
