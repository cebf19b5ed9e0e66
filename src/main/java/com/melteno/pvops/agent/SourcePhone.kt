/*
 * Turns a data-source JSON payload into a count and a short label; a null payload gives null, and
 * a missing "items" array counts as 0.
 */
package com.melteno.pvops.agent

import org.json.JSONObject

object SourcePhone {
    const val DETAIL = "明细在电脑上。请到电脑「我的 → 数据源管理」查看。手机不保存这些名单。"

    fun count(raw: JSONObject?): Int? {
        if (raw == null) return null
        return raw.optJSONArray("items")?.length() ?: 0
    }

    fun line(n: Int): String = "数据源 $n 个"
}
