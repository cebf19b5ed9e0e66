/*
 * Requests an immediate curve run and reports the outcome by toast, reloading only after an ok
 * response.
 */
package com.melteno.pvops.agent

import android.widget.Toast

internal suspend fun AutomationBoardActivity.runOneshotResult() {
    val body = ApiClient.runOmCurveOneshot(this, false)
    if (body == null) {
        Toast.makeText(this, "电脑没连上", Toast.LENGTH_SHORT).show(); return
    }
    if (!body.optBoolean("ok", false)) {
        // Uses blocked when error is blank, and a fixed text when both are blank.
        val err = body.optString("error").ifBlank { body.optString("blocked") }
        Toast.makeText(this, if (err.isBlank()) "立刻审核失败" else err, Toast.LENGTH_LONG).show()
        return
    }
    val hint = body.optString("hint")
    val msg = when {
        hint.isNotBlank() -> hint
        body.optBoolean("started") -> "已开始立刻审核"
        else -> "立刻审核完成。通过 " +
            body.optInt("passed") + "、待人工 " +
            body.optInt("held") + "、失败 " + body.optInt("failed")
    }
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    reload(true)
}
