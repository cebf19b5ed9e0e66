/*
 * Fetches the bound phone's nickname and avatar from the pairing hub with the stored user token.
 * When no profile can be read, it returns an empty HubProfile.
 */
package com.melteno.pvops.agent

import android.content.Context
import okhttp3.Request
import org.json.JSONObject

internal fun fetchHubProfile(context: Context): ApiClient.HubProfile {
    val phone = Prefs.bindPhone(context)
    val token = Prefs.userTokenFor(context, phone)
    // Only an 11-character phone with a token is queried; anything else returns empty without a
    // network call.
    if (phone.length != 11 || token.isBlank()) return ApiClient.HubProfile("", "")
    return try {
        val url = "${PhonePairHubs.HUB}/api/auth/nick?phone=$phone"
        ApiClient.pairClient.newCall(
            Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .get()
                .build(),
        ).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // A non-JSON body becomes an empty object, so the 401 detail lookup still works.
            val obj = try { JSONObject(body) } catch (_: Exception) { JSONObject() }
            // A 401 passes the server's detail to recoverOrRequireRelogin before giving up.
            if (resp.code == 401) {
                ApiClient.recoverOrRequireRelogin(context, phone, obj.optString("detail"))
                return ApiClient.HubProfile("", "")
            }
            if (!resp.isSuccessful) return ApiClient.HubProfile("", "")
            ApiClient.HubProfile(
                nick = obj.optString("nick").trim().take(12),
                avatar = obj.optString("avatar"),
            )
        }
    } catch (_: Exception) {
        ApiClient.HubProfile("", "")
    }
}
