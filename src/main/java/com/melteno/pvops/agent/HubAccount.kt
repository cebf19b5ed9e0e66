package com.melteno.pvops.agent

import org.json.JSONObject

object HubAccount {
    fun readyToConnect(phone: String, password: String): Boolean {
        // Only the last 11 digits are kept, so prefixes and separators drop out: "+86
        // 100-0000-0000" becomes "10000000000". Fewer than 11 digits fails.
        val digits = phone.filter(Char::isDigit).takeLast(11)
        return digits.length == 11 && digits.startsWith("1") && password.trim().isNotEmpty()
    }

    /** The saved password, trimmed. */
    fun passwordFor(phone: String, saved: String): String = saved.trim()

    /** True when the hub's error detail reports that the session was replaced by another
     * device or that the password changed or is wrong. */
    fun isHardSessionRevoked(detail: String): Boolean {
        val message = detail.trim()
        if (message.isEmpty()) return false
        // These are substring matches on the hub's wording, so a fragment anywhere in the detail
        // counts.
        return message.contains("新密码") || message.contains("其他手机") || message.contains("另一台") ||
            message.contains("密码不对") || message.contains("密码已")
    }

    /** Whether any stored way back to the hub account is left. */
    fun hasAnyCredentials(token: String, savedPassword: String, pairPin: String): Boolean =
        token.trim().isNotEmpty() || savedPassword.trim().isNotEmpty() || pairPin.trim().isNotEmpty()

    /** Build the join request body. */
    fun joinJson(phone: String, device: String, androidId: String, token: String): JSONObject =
        JSONObject()
            .put("phone", phone)
            .put("device_id", device)
            .put("android_id", androidId)
            .also { json ->
                if (token.isNotBlank()) {
                    // Both token fields are added only for a non-blank token; a blank token sends
                    // neither.
                    json.put("user_token", token)
                    // The token is also sent under the "token" field name.
                    json.put("token", token)
                }
            }

    /** Only an HTTP 401 forgets the saved password. */
    fun forgetSavedPassword(httpCode: Int): Boolean = httpCode == 401
}
