/*
 * Turns automated dispatch on or off for one platform and reports the server's answer. Enabling
 * any platform other than master first enables master with the same interval and ids, and that
 * call's result is ignored.
 */
package com.melteno.pvops.agent

import android.widget.Toast

internal class DispatchSwitchAction(private val enabled: Boolean, private val platform: String, private val activity: AutomationBoardActivity) { suspend fun run() {
        if (enabled && platform != "master") {
            // An empty selection is sent as null rather than an empty list.
            val ids = activity.pickedIds.takeIf { it.isNotEmpty() }?.toList()
            ApiClient.setAutomationSwitch(
                activity,
                "dispatch",
                true,
                true,
                null,
                activity.itemIntervalSec,
                ids,
                "master"
            )
        }
        val ids = activity.pickedIds.takeIf { it.isNotEmpty() }?.toList()
        val r = ApiClient.setAutomationSwitch(
            activity,
            "dispatch",
            enabled,
            true,
            null,
            activity.itemIntervalSec,
            ids,
            platform
        )
        if (r == null) {
            Toast.makeText(activity, "电脑没连上", Toast.LENGTH_SHORT).show()
            return
        }
        // A missing ok counts as failure; the message is the first non-blank of blocked, hint and
        // error, else the fixed text.
        if (r.optBoolean("ok", false).not()) {
            val msg = r.optString("blocked").ifBlank { r.optString("hint") }
                .ifBlank { r.optString("error") }.ifBlank { "保存失败" }
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            return
        }
        Toast.makeText(activity, if (enabled) "已打开自动化派单" else "已关闭自动化派单", Toast.LENGTH_SHORT)
            .show()
        activity.reload()
    }
}
