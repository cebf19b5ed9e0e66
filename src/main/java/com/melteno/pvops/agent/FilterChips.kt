package com.melteno.pvops.agent

import android.content.Context
import android.widget.LinearLayout

/** 列表页顶部的筛选条：平台 / 状态 / 类别，点一个就把它的 key 交回页面。 */
object FilterChips {

    /** 一个筛选：[key] 交回页面，[label] 显示（常带数量），[selected] 当前选中。 */
    data class Item(val key: String, val label: String, val selected: Boolean)

    /**
     * Redraws [host] from scratch, so a page repaints it after each pick. Up to four chips share
     * one row in equal widths; more wrap onto further rows. A tap hands back the chip's key, also
     * for the chip already selected; the page decides whether that reloads.
     */
    fun paint(ctx: Context, host: LinearLayout, items: List<Item>, onPick: (String) -> Unit) {
        host.removeAllViews()
        host.orientation = LinearLayout.VERTICAL
        val chips = items.map { item -> SoftUi.chip(ctx, item.label, item.selected) { onPick(item.key) } }
        if (chips.size <= 4) {
            val row = SoftUi.oneLineChips(ctx)
            host.addView(row)
            chips.forEach { SoftUi.addOneLineChip(row, it) }
        } else {
            chips.forEach { SoftUi.addWrapChip(host, it) }
        }
    }

    /** 平台筛选文字，如 "华夏惠租 12"；空 key 是「全部」。 */
    fun platLabel(key: String, count: String): String {
        val name = when (key.trim().lowercase()) {
            "" -> "全部"
            "ops" -> "华夏惠租"
            "hyyw" -> "光伏生活"
            "skyworth" -> "电力小维"
            else -> key
        }
        return if (count.isBlank()) name else "$name $count"
    }

    /**
     * The long default status names are shortened for a chip: "全部在途" gives "全部" and "历史进度"
     * gives "历史". A note in full-width brackets is dropped, so "待审核（平台）" gives "待审核".
     */
    fun statusShort(label: String): String = when (val t = label.trim()) {
        "全部在途" -> "全部"
        "历史进度" -> "历史"
        else -> t.substringBefore("（").trim().ifBlank { t }
    }

    /** 状态筛选文字：短名加数量；没有数量（null）时只显示短名。 */
    fun statusLabel(label: String, count: Int?): String {
        val name = statusShort(label)
        return if (count == null) name else "$name $count"
    }
}
