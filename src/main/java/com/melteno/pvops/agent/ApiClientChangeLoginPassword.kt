/*
 * Changes the login password through the hub auth endpoint, using the bound phone and its user
 * token from Prefs, and returns a HubAuthReply with a message for the user.
 */
package com.melteno.pvops.agent

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 改登录密码 */
suspend fun changeLoginPassword(
    context: Context,
    old: String,
    next: String,
): ApiClient.HubAuthReply = withContext(Dispatchers.IO) {
    val phone = Prefs.bindPhone(context)
    val userToken = Prefs.userTokenFor(context, phone)
    // Eleven characters is the only phone length treated as logged in; otherwise no request is
    // sent.
    if (phone.length != 11) {
        return@withContext ApiClient.HubAuthReply(false, "先登录账号")
    }
    val req = JSONObject()
        .put("phone", phone)
        .put("old_password", old)
        .put("password", next)
        .put("user_token", userToken)
    val (ok, body) = ApiClient.postHubAuth("/api/auth/change-password", req)
    if (!ok) {
        return@withContext ApiClient.HubAuthReply(false, ApiClient.hubDetail(body, "密码没有改成"))
    }
    ApiClient.lockWorkshopAfterPasswordChange(context)
    ApiClient.HubAuthReply(true, "密码已改好。请用新密码重新登录。")
}
