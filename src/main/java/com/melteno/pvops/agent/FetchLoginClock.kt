/*
 * Reads the workspace login-clock settings into LoginClockInfo and fills each missing field with a
 * fixed default.
 */
package com.melteno.pvops.agent

import android.content.Context

internal fun fetchLoginClock(context: Context): ApiClient.LoginClockInfo {
    // When getWorkspaceJson returns null, a fixed fallback is used.
    val obj = ApiClient.getWorkspaceJson(context, "/api/agent/workspace/login-clock")
        ?: return ApiClient.LoginClockInfo(false, true, 4, 5, "", "")
    // Sound names fall back to their defaults even when present but blank. offline_repeat_min is
    // clamped to 1..180, so 0 becomes 1, 500 becomes 180 and a missing value gives 15.
    return ApiClient.LoginClockInfo(
        ok = obj.optBoolean("", true),
        enabled = obj.optBoolean("enabled", true),
        logoutHour = obj.optInt("logout_hour", 4),
        loginHour = obj.optInt("login_hour", 5),
        hint = obj.optString("hint", ""),
        logoutMinute = obj.optInt("logout_minute", 0),
        loginMinute = obj.optInt("login_minute", 0),
        remindEnabled = obj.optBoolean("remind_enabled", true),
        remindHour = obj.optInt("remind_hour", 16),
        remindMinute = obj.optInt("remind_minute", 0),
        offlineAlert = obj.optBoolean("offline_alert", true),
        vibrate = obj.optBoolean("vibrate", true),
        sound = obj.optString("sound", "ding").ifBlank { "ding" },
        soundLogout = obj.optString("sound_logout", "drop").ifBlank { "drop" },
        soundDone = obj.optString("sound_done", "chime").ifBlank { "chime" },
        offlineRepeatMin = obj.optInt("offline_repeat_min", 15).coerceIn(1, 180),
    )
}
