/*
 * Turns each platform's sync flag and blocked-reason text into a Gate, then renders gates as
 * user-facing banner and hint strings. Callers build Gates with gate() first and pass them to
 * hubBanner or platformHint, which read only the Gate fields.
 */
package com.melteno.pvops.agent

/**
 * 多平台派单「后台开放」门禁的用户文案。
 */
object DispatchGateCopy {
    data class Gate(
        val key: String,
        val label: String,
        val missing: Boolean,
        val reason: String,
        val blockedFeatures: List<String>,
    )

    fun featuresWhenMissing(key: String): List<String> = when (key) {
        "skyworth" -> listOf("电力小维自动派单提交")
        "ops" -> listOf("华夏惠租自动派单")
        "hyyw" -> listOf("光伏生活自动派单提交")
        else -> listOf("该平台自动派单")
    }

    fun gate(key: String, label: String, syncable: Boolean, blocked: String): Gate {
        // Blank text, the literal "null" and a lone dash all become an empty reason, so the
        // ifBlank defaults below apply.
        val reason = blocked.trim().takeIf { it.isNotEmpty() && it != "null" && it != "—" }.orEmpty()
        // Missing if not syncable or the reason names a marker; e.g. syncable=true with reason
        // "未登录" is still missing.
        val missing = !syncable || reason.contains("未开放") ||
            reason.contains("待抓包") || reason.contains("未登录")
        val safeLabel = label.ifBlank { key }
        return Gate(
            key = key,
            label = safeLabel,
            missing = missing,
            reason = reason,
            blockedFeatures = if (missing) featuresWhenMissing(key) else emptyList(),
        )
    }

    fun hubBanner(gates: List<Gate>): String {
        val missing = gates.filter { it.missing }
        // With no missing gate the banner is empty, even when open platforms exist.
        if (missing.isEmpty()) return ""
        val parts = missing.map { g ->
            val feats = g.blockedFeatures.joinToString("、").ifBlank { "自动派单" }
            val r = g.reason.ifBlank { "未开放" }
            "${g.label}：${feats}不能用（$r）"
        }
        val ok = gates.filter { !it.missing }.map { it.label }
        val okLine = if (ok.isNotEmpty()) {
            "可设间隔与数量：${ok.joinToString("、")}。"
        } else ""
        return "未开放：${parts.joinToString("；")}。$okLine".trim()
    }

    fun platformHint(gate: Gate): String {
        if (!gate.missing) return ""
        val feats = gate.blockedFeatures.joinToString("、").ifBlank { "自动派单" }
        val r = gate.reason.ifBlank { "未开放" }
        return "未开放：$r。暂时不能用：$feats。间隔和数量仍可先填，接通后再派。"
    }

    /**
     * Zero or negative means no per-run cap.
     */
    fun quantityLabel(n: Int): String = if (n <= 0) "每次派完全部待指派" else "每次最多派 $n 单"
}
