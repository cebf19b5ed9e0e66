/*
 * Saves the login clock and relogin reminder switch states with the given hours and minutes,
 * disabling the save button during the request, then applies the returned state and shows a toast.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.widget.Toast

internal suspend fun SettingsFragment.saveLoginClockWithRemind(
    app: Context,
    logout: Int, login: Int,
    logoutMinute: Int, loginMinute: Int,
    remindHour: Int, remindMinute: Int
) {
    binding.btnSaveLoginClock.isEnabled = false
    val clock = binding.switchLoginClock.isChecked
    val remind = binding.switchReloginRemind.isChecked
    val result = ApiClient.setLoginClock(
        app, logout, login, clock, logoutMinute, loginMinute, remind, remindHour, remindMinute
    )
    if (_binding == null || !isAdded) return
    binding.btnSaveLoginClock.isEnabled = true
    applyLoginClock(result)
    // On failure the server message is shown when non-blank, otherwise the fixed failure text.
    val msg = if (result.ok) "已保存" else result.message.takeIf { it.isNotBlank() } ?: "保存失败"
    Toast.makeText(app, msg, Toast.LENGTH_SHORT).show()
}
