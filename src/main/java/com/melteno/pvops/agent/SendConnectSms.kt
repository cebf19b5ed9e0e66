/*
 * Requests an SMS code from the hub for a phone and purpose, and wraps the outcome in a
 * HubAuthReply.
 */
package com.melteno.pvops.agent

import org.json.JSONObject

/** 发短信验证码:POST /api/auth/sms/send,结果包成 HubAuthReply。 */
suspend fun sendConnectSms(phone: String, purpose: String): ApiClient.HubAuthReply {
    val (ok, data) = ApiClient.postHubAuth("/api/auth/sms/send", JSONObject().put("phone", phone).put("purpose", purpose))
    // Success reads cooldown_sec (default 60); failure reads retry_after (default 0) and the hub's
    // detail text.
    return if (ok) ApiClient.HubAuthReply(true, "验证码已发出", data.optInt("cooldown_sec", 60))
    else ApiClient.HubAuthReply(false, ApiClient.hubDetail(data, "验证码没发出去"), data.optInt("retry_after", 0))
}
