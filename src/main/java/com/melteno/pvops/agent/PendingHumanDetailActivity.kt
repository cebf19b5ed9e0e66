package com.melteno.pvops.agent

import org.json.JSONObject

/** 人工工单详情要不要显示“查看曲线审核”: 本身就是曲线待审 kind, 或预览 ok 且带了 curve 图。 */
fun showsCurveAudit(kind: String, preview: JSONObject?): Boolean {
    // A curve_hold item always shows the audit. Any other kind needs a preview with ok true and a
    // curve object.
    kind == "curve_hold" && return true
    preview != null && preview.optBoolean("ok") &&
        preview.optJSONObject("curve") != null && return true
    return false
}

/** 把 backend 内部原因码翻成工人看得懂的中文。未知代码返回空串。 */
fun pendingReasonText(code: String): String = when (code) {
    "voltage_dead" -> "电压是 0 或接近 0，系统不能自动通过"
    "no_energy" -> "有曲线，但当天发电量不够，系统不能自动通过"
    "uncertain_shape" -> "白天功率峰值不够，系统不能自动通过"
    "missing_wcId" -> "详情里没有审核原因，系统没法自动提交"
    "curve_missing_or_sample" -> "当天没有真实发电曲线，系统不能当已恢复"
    "current_dead" -> "电流是 0 或接近 0，系统不能自动通过"
    else -> ""
}

private fun reasonText(code: String): String = pendingReasonText(code)

/** 返回第一个非空、又不是笼统说法的文本; 都没有时返回空串。 */
private fun firstSpecific(vararg xs: String): String {
    // Generic phrases are skipped, so a specific reason wins. For example, ("需要人工处理", "电压…")
    // returns the second string.
    val generic = setOf("没法按标准自动通过", "无法按标准自动通过", "需要人工处理")
    for (x in xs) {
        if (x.isNotBlank() && x !in generic) return x
    }
    return ""
}
