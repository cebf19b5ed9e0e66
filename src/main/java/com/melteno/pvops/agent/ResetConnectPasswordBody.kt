/*
 * Resets a password with an SMS code on the hub auth endpoint and wraps the outcome in a
 * HubAuthReply that holds a message for display.
 */
package com.melteno.pvops.agent

import org.json.JSONObject

suspend fun resetConnectPasswordBody(
    phone: String,
    code: String,
    password: String,
): ApiClient.HubAuthReply {
    val body = JSONObject().put("phone", phone).put("code", code).put("password", password)
    val (ok, data) = ApiClient.postHubAuth("/api/auth/sms/reset-password", body)
    return if (ok) {
        ApiClient.HubAuthReply(true, "密码已改好。请用新密码重新登录。")
    } else {
        // The failure text comes from hubDetail, with a fixed fallback message.
        ApiClient.HubAuthReply(false, ApiClient.hubDetail(data, "密码没有重置成功"))
    }
}
