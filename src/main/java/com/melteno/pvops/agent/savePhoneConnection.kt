/*
 * Connects and saves the account by phone and password, with the save button disabled until the
 * call returns, then passes the result to applyPhoneResult.
 */
package com.melteno.pvops.agent

import android.content.Context

internal suspend fun SettingsFragment.savePhoneConnection(
    app: Context,
    phone: String,
    password: String
) {
    if (_binding == null) return
    binding.btnSavePhone.isEnabled = false
    val result = ApiClient.connectAndSaveByPhone(app, phone, password)
    if (_binding == null || !isAdded) return
    binding.btnSavePhone.isEnabled = true
    applyPhoneResult(app, phone, result)
}
