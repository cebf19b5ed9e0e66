package com.melteno.pvops.agent

/**
 * 工具/设置页的一格。[header] 为真时是分组标题行，只用 [title]。
 * [icon] 是图标位的单字，[badge] 大于 0 时显示角标。
 */
data class FloatingTile(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val icon: String = "",
    val badge: Int = 0,
    val header: Boolean = false,
) {
    companion object {
        /** 分组标题行。 */
        fun section(title: String): FloatingTile = FloatingTile("", title, header = true)
    }
}
