/*
 * Sends the login clock hours, minutes and enabled flag without reminder settings, with
 * clockLoading set during the call, then applies the result if the view remains.
 */
package com.melteno.pvops.agent

import android.content.Context

internal suspend fun SettingsFragment.updateLoginClock(
    app: Context,
    logout: Int,
    login: Int,
    enabled: Boolean,
    logoutMinute: Int,
    loginMinute: Int
) {
    clockLoading = true
    val result = ApiClient.setLoginClock(app, logout, login, enabled, logoutMinute, loginMinute)
    clockLoading = false
    if (_binding == null || !isAdded) return
    applyLoginClock(result)
}
