/*
 * Saves the login clock-in settings and returns them as a LoginClockInfo. The enabled flag and
 * both times are always sent, while each optional argument goes into the JSON only when non-null.
 * The reply is read field by field, falling back first to the value sent and then to fixed
 * defaults, so the caller gets a fully filled result even from a sparse reply.
 */
package com.melteno.pvops.agent

import android.content.Context
import com.melteno.pvops.agent.ApiClient.LoginClockInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 保存登录打卡设置。 */

internal suspend fun loginClockRequest(
    enabled: Boolean,
    logoutHour: Int,
    logoutMinute: Int,
    loginHour: Int,
    loginMinute: Int,
    remindEnabled: Boolean? = null,
    remindHour: Int? = null,
    remindMinute: Int? = null,
    offlineAlert: Boolean? = null,
    vibrate: Boolean? = null,
    sound: String? = null,
    soundLogout: String? = null,
    soundDone: String? = null,
    offlineRepeatMin: Int? = null,
    context: Context,
): LoginClockInfo = withContext(Dispatchers.IO) {
    // Keys use snake_case, matching the names read back from the reply below.
    val body = JSONObject()
        .put("enabled", enabled)
        .put("logout_hour", logoutHour)
        .put("logout_minute", logoutMinute)
        .put("login_hour", loginHour)
        .put("login_minute", loginMinute)
    // A null argument leaves its key out instead of writing a JSON null.
    if (remindEnabled != null) body.put("remind_enabled", remindEnabled)
    if (remindHour != null) body.put("remind_hour", remindHour)
    if (remindMinute != null) body.put("remind_minute", remindMinute)
    if (offlineAlert != null) body.put("offline_alert", offlineAlert)
    if (vibrate != null) body.put("vibrate", vibrate)
    if (sound != null) body.put("sound", sound)
    if (soundLogout != null) body.put("sound_logout", soundLogout)
    if (soundDone != null) body.put("sound_done", soundDone)
    if (offlineRepeatMin != null) body.put("offline_repeat_min", offlineRepeatMin)
    // A null reply yields ok = false, with the requested times echoed back and a fixed user-facing
    // message.
    val o = ApiClient.postWorkspaceJson(context, "/api/agent/workspace/login-clock", body)
        ?: return@withContext LoginClockInfo(
            ok = false,
            enabled = enabled,
            logoutHour = logoutHour,
            loginHour = loginHour,
            hint = "",
            "这个号的电脑通道暂时连不上。请打开绑定这个号的工作台后再保存。",
            logoutMinute = logoutMinute,
            loginMinute = loginMinute,
        )
    // A missing ok counts as success. With no offline_repeat_min in the reply and no argument, the
    // result is 15; a reply of 0 becomes 1 and 500 becomes 180. Blank sound names fall back to
    // ding, drop and chime.
    LoginClockInfo(
        ok = o.optBoolean("ok", true),
        enabled = o.optBoolean("enabled", enabled),
        logoutHour = o.optInt("logout_hour", logoutHour),
        loginHour = o.optInt("login_hour", loginHour),
        hint = o.optString("hint", ""),
        logoutMinute = o.optInt("logout_minute", logoutMinute),
        loginMinute = o.optInt("login_minute", loginMinute),
        remindEnabled = o.optBoolean("remind_enabled", remindEnabled ?: true),
        remindHour = o.optInt("remind_hour", remindHour ?: 16),
        remindMinute = o.optInt("remind_minute", remindMinute ?: 0),
        offlineAlert = o.optBoolean("offline_alert", offlineAlert ?: true),
        vibrate = o.optBoolean("vibrate", vibrate ?: true),
        sound = o.optString("sound", sound ?: "ding").ifBlank { "ding" },
        soundLogout = o.optString("sound_logout", soundLogout ?: "drop").ifBlank { "drop" },
        soundDone = o.optString("sound_done", soundDone ?: "chime").ifBlank { "chime" },
        offlineRepeatMin = o.optInt("offline_repeat_min", offlineRepeatMin ?: 15).coerceIn(1, 180),
    )
}
