/*
 * Submits a nickname and optional avatar to the pairing hub with the bound phone's user token,
 * returning true only on a successful HTTP status.
 */
package com.melteno.pvops.agent

import android.content.Context
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// 源码：ApiClient.saveHubProfile，向配对中心提交昵称与头像。

internal suspend fun saveHubProfileRequest(context: Context, nick: String, avatar: String?): Boolean {
    val phone = Prefs.bindPhone(context)
    val token = Prefs.userTokenFor(context, phone)
    // Nothing is sent unless the bound phone has exactly 11 characters and its token is non-blank.
    if (phone.length != 11 || token.isBlank()) return false
    return try {
        val body = JSONObject().put("phone", phone).put("nick", nick.trim().take(12))
        if (avatar != null) body.put("avatar", avatar)
        val req = Request.Builder()
            .url("${PhonePairHubs.HUB}/api/auth/nick")
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody(ApiClient.jsonType))
            .build()
        ApiClient.pairClient.newCall(req).execute().use { it.isSuccessful }
    } catch (e: Exception) {
        false
    }
}
