/*
 * Requests an immediate dispatch run and reports the outcome by toast: a missing response, an
 * error, or a success message. It reloads only on success.
 */
package com.melteno.pvops.agent

import android.widget.Toast

internal suspend fun AutomationBoardActivity.runDispatchOneshotResult() {
    val body = ApiClient.runOpsAutoDispatch(this, false)
    if (body == null) {
        Toast.makeText(this, "电脑没连上", Toast.LENGTH_SHORT).show(); return
    }
    if (!body.optBoolean("ok", false)) {
        val err = body.optString("error")
        Toast.makeText(this, if (err.isBlank()) "立刻派单失败" else err, Toast.LENGTH_LONG).show()
        return
    }
    val hint = body.optString("hint")
    // A non-blank hint takes priority over the started flag when choosing the message.
    val msg = when {
        hint.isNotBlank() -> hint
        body.optBoolean("started") -> "已开始立刻派单"
        else -> "立刻派单已提交"
    }
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    reload(true)
}
