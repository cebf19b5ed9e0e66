package com.melteno.pvops.agent

import org.json.JSONObject

/** 人工审核 / 待人工列表的纯规则：合并顺序、种类名、行标题与行尾信息。 */
object HumanReviewLogic {

    /** 「需要关注」在前、「待人工」在后，同一 id 只留第一次出现的；空 id 不进。 */
    fun mergeAttentionIds(attention: List<String>, pending: List<String>): List<String> =
        (attention + pending).filter { it.isNotBlank() }.distinct()

    /** 交给详情页的一条审核项。 */
    fun itemJson(hr: ApiClient.HumanReviewItem): JSONObject = JSONObject()
        .put("id", hr.id)
        .put("kind", hr.kind)
        .put("kind_label", kindLabel(hr.kind))
        .put("title", rowTitle(hr.title, hr.summary))
        .put("summary", hr.summary)
        .put("where", hr.where)
        .put("time_label", hr.timeLabel)

    /** 系统种类代码 → 中文；认不出的代码一律「待人工审核」，已是中文的原样用。 */
    fun kindLabel(kind: String): String = when (kind.trim()) {
        "order_review" -> "工单审核"
        "curve_hold", "curve_review" -> "曲线待审"
        "dispatch_fail" -> "派单失败"
        "table_fill_uncertain" -> "表格没填全"
        "info_incomplete" -> "资料不全"
        else -> kind.trim().takeIf { it.isNotEmpty() && it.none { c -> c.code < 0x80 } }
            ?: "待人工审核"
    }

    /** 行标题：标题是内部事件名（带下划线）或空时，用摘要的第一行非空文字。 */
    fun rowTitle(title: String, summary: String): String {
        val t = title.trim().takeUnless { it.isEmpty() || it == "—" || it.contains('_') }
        return t ?: summary.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: "未命名审核"
    }

    /** 行尾小字：地点 · 时间，空的不写。 */
    fun rowMeta(where: String, timeLabel: String): String =
        listOf(where.trim(), timeLabel.trim()).filter { it.isNotEmpty() }.joinToString(" · ")
}
