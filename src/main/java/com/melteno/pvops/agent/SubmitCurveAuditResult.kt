/*
 * Submits an audit action for one guid and reports the result by toast, reloading only on success.
 */
package com.melteno.pvops.agent

import android.widget.Toast

internal suspend fun AutomationBoardActivity.submitCurveAuditResult(
    guid: String,
    action: String,
    remark: String?,
    wcId: Int?,
    label: String,
) {
    val res = ApiClient.submitOmCurveAudit(this, guid, action, true, remark, wcId)
    // A needs_confirm response counts as not submitted, even when ok is true.
    if (res == null || !res.optBoolean("ok") || res.optBoolean("needs_confirm")) {
        Toast.makeText(this, res?.optString("error")?.takeIf { it.isNotBlank() } ?: "未提交", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(this, res.optString("msg").ifBlank { "已提交$label" }, Toast.LENGTH_LONG).show()
        reload()
    }
}
