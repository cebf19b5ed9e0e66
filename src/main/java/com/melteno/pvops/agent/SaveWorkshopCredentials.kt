/*
 * Saves credentials on the device, then PUTs them to each workspace base in order, stopping at the
 * first that accepts; if none do, the caller gets false and the local copy stays for later sync.
 */
package com.melteno.pvops.agent

import android.content.Context
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 保存外部登录系统的账密:先存本机,再依次发到各个电脑通道;都连不上时本机已经存住,之后会自动同步。 */
suspend fun saveWorkshopCredentials(context: Context, key: String, username: String, password: String): Pair<Boolean, String> {
    // Runs before the base check, so the local copy exists even on the early return.
    AccountVault.rememberCredential(context, key, username, password)
    val bases = ApiClient.workspaceApiBases(context)
    if (bases.isEmpty()) return false to "未连接电脑"
    val json = org.json.JSONObject()
        .put("username", username)
        .put("password", password)
        .toString()
    var lastError = "保存失败"
    for (base in bases) {
        // with(ApiClient) brings its relayAuth extension into scope.
        val req = with(ApiClient) { Request.Builder().url("${base.trimEnd('/')}/api/external-login/systems/$key/credentials").relayAuth(context) }
            .put(json.toRequestBody(ApiClient.jsonType)).build()
        try {
            ApiClient.workspaceHttp(base, ApiClient.client).newCall(req).execute().use { resp ->
                val bodyStr = resp.body?.string().orEmpty()
                if (resp.isSuccessful) {
                    ApiClient.rememberWorkspaceBase(base)
                    // A non-JSON success body throws here; the catch counts that as a failure and
                    // the loop tries the next base.
                    return true to org.json.JSONObject(bodyStr).optString("username", username)
                }
                lastError = "HTTP ${resp.code}"
            }
        } catch (e: Exception) {
            lastError = NetErrorCopy.userMessage(e.message, "保存失败")
        }
    }
    return false to "账密已保存在本机。这个号的电脑通道暂时连不上，打开绑定这个号的工作台后会自动同步。"
}
