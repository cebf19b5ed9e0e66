/*
 * Turns overnight mode on or off through the API, setting overnightLoading and disabling the
 * switch while the call runs.
 */
package com.melteno.pvops.agent

import android.content.Context
import android.widget.Toast

import kotlin.text.isNullOrBlank

internal suspend fun SettingsFragment.toggleOvernight(app: Context, enable: Boolean) {
    overnightLoading = true
    if (_binding != null) binding.switchOvernight.isEnabled = false
    val result = ApiClient.setOvernightEnabled(app, enable)
    // Cleared before the view check, so the flag resets even if the screen closed.
    overnightLoading = false
    if (_binding == null || !isAdded) return
    binding.switchOvernight.isEnabled = true
    // A blank message counts as success even when ok is false; the toast reports the returned
    // enabled state.
    if (result.ok || result.message.isNullOrBlank()) {
        applyOvernight(result)
        Toast.makeText(app, if (result.enabled) "通宵已开启" else "通宵已关闭", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(app, NetErrorCopy.userMessage(result.message, "设置失败"), Toast.LENGTH_LONG).show()
        refreshOvernight()
    }
    updateStatus()
}
